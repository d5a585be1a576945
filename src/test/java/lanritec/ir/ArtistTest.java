/*
 * Robolectric tests that drive the artist screen and Home against the local server started by
 * Backend. They check the texts shown, the guest-only follow snackbar, likes, sharing, and follows
 * both stored in the DataBase and sent to the server. Each step starts a screen or clicks a view,
 * then polls with waitFor, since the server's replies arrive asynchronously.
 */
package lanritec.ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import lanritec.ir.DataBase.DataBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTypeface;

/** The artist screen, and following artists there and on Home. */
@RunWith(RobolectricTestRunner.class)
public class ArtistTest extends Backend {

    @Test
    public void singleArtist() throws Exception {
        // An empty login hash makes the screens treat the user as a guest.
        Splash.LoginHash = "";
        SingleArtist artist = launch(SingleArtist.class, "aid", "1");
        waitFor(() -> text(artist, R.id.ArtistName).equals("آرمان راد"));
        assertEquals("120 دنبال کننده", text(artist, R.id.CountFollower));
        assertEquals(View.GONE, artist.findViewById(R.id.BioText).getVisibility());
        // Each click on the bio row toggles the bio text between shown and gone.
        artist.findViewById(R.id.BioRL).performClick();
        assertTrue(artist.findViewById(R.id.BioText).isShown());
        assertTrue(text(artist, R.id.BioText).startsWith("آرمان راد خواننده پاپ است"));
        artist.findViewById(R.id.BioRL).performClick();
        assertEquals(View.GONE, artist.findViewById(R.id.BioText).getVisibility());

        // 7 singles come 3 to a page: the next pages load as the list is scrolled to its end.
        scrollUntil(artist.findViewById(R.id.LoadMusic), 7);
        assertEquals(View.GONE, artist.findViewById(R.id.TxtNfMusic).getVisibility());
        // Selecting a tab fills its list, so the test waits for each list's single row before
        // looking for it.
        tab(artist, 1);
        RecyclerView videos = artist.findViewById(R.id.LoadVideo);
        waitFor(() -> videos.getChildCount() == 1);
        row(videos, "پرواز (موزیک ویدیو)");
        tab(artist, 0);
        RecyclerView albums = artist.findViewById(R.id.LoadAlbum);
        waitFor(() -> albums.getChildCount() == 1);
        row(albums, "سفر");

        guestSnackbar(artist, artist.findViewById(R.id.icn_follow));
        // A guest's follow tap must leave no follow for artist 1 in the local database.
        assertFalse(new DataBase(artist).CheckFollow("1"));
        artist.findViewById(R.id.ic_like).performClick();
        waitFor(() -> text(artist, R.id.LikeText).equals("46"));
        artist.findViewById(R.id.ic_share).performClick();
        // The share text is the artist's name, a newline, and the artist's address on the server.
        assertEquals("آرمان راد\n" + url + "/artist/1", shared());

        // Artist 4 has no videos or albums, so those empty-state texts show while the singles one
        // does not.
        SingleArtist composer = launch(SingleArtist.class, "aid", "4");
        waitFor(() -> text(composer, R.id.ArtistName).equals("سپهر دانا"));
        assertEquals(View.VISIBLE, composer.findViewById(R.id.TxtNfVideo).getVisibility());
        assertEquals(View.VISIBLE, composer.findViewById(R.id.TxtNfAlbum).getVisibility());
        assertEquals(View.GONE, composer.findViewById(R.id.TxtNfMusic).getVisibility());
    }

    static String font(TextView view) {
        // Reads the font family Robolectric recorded for the view's typeface, which lets the test
        // check which font file was applied.
        return ((ShadowTypeface) Shadow.extract(view.getTypeface())).getFontDescription().getFamilyName();
    }

    /** A guest's tap on a follow button shows the snackbar in the app's font; its action closes it. */
    static void guestSnackbar(Activity screen, View follow) throws Exception {
        follow.performClick();
        waitFor(() -> screen.findViewById(R.id.snackbar_text) != null);
        TextView message = screen.findViewById(R.id.snackbar_text), action = screen.findViewById(R.id.snackbar_action);
        assertEquals("فقط کاربران امکان دنبال کردن دارند!", message.getText().toString());
        assertEquals("behdad.ttf", font(message));
        assertEquals("behdad.ttf", font(action));
        action.performClick();
        // Moving the clock a second forward lets the snackbar finish closing, after which its text
        // view is no longer in the layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(screen.findViewById(R.id.snackbar_text));
    }

    @Test
    public void followOnHomeAndArtist() throws Exception {
        Splash.LoginHash = "";
        Home home = launch(Home.class);
        RecyclerView artists = home.findViewById(R.id.LoadArtist);
        waitFor(() -> artists.getChildCount() == 4);
        // Two artists are followed: one from its Home row, the other from its own screen.
        TextView onHome = row(artists, "نگار مهر").findViewById(R.id.Follow_icn);
        guestSnackbar(home, onHome);
        DataBase db = new DataBase(home);
        // The guest tap on Home must not store a follow for artist 2.
        assertFalse(db.CheckFollow("2"));

        login(home);
        int[] sent = {0};
        // Counts finished requests to the follow endpoint, so the test can wait until both follows
        // have reached the server.
        AppSingleton.getInstance().getRequestQueue().addRequestFinishedListener(request -> {
            if (request.getUrl().endsWith("/follow")) sent[0]++;
        });
        onHome.performClick();
        // The Home button's label changes at once, with no wait for the server.
        assertEquals(home.getString(R.string.follow), onHome.getText().toString());
        row(artists, "گروه باران").performClick();
        SingleArtist band = next(SingleArtist.class);
        waitFor(() -> text(band, R.id.ArtistName).equals("گروه باران"));
        assertEquals(home.getString(R.string.unfollow), text(band, R.id.icn_follow));
        band.findViewById(R.id.icn_follow).performClick();
        assertEquals(home.getString(R.string.follow), text(band, R.id.icn_follow));
        // Both follows are stored locally right after the clicks.
        assertTrue(db.CheckFollow("2") && db.CheckFollow("3"));
        // The stand-in counts a follow only with the artist's own art_notif_id.
        waitFor(() -> sent[0] == 2);
        // Reopening each followed artist checks the follower count the server now reports and the
        // follow button's label.
        for (String[] followed : new String[][]{{"2", "86 دنبال کننده"}, {"3", "41 دنبال کننده"}}) {
            SingleArtist again = launch(SingleArtist.class, "aid", followed[0]);
            waitFor(() -> text(again, R.id.CountFollower).equals(followed[1]));
            assertEquals(home.getString(R.string.follow), text(again, R.id.icn_follow));
        }
        // Leaves no login behind for whatever runs next in this class.
        Splash.LoginHash = "";
    }
}
