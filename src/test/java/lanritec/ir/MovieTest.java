/*
 * Checks the movie and video post screens against the backend. It covers details, link rows,
 * subtitles, comments with replies, like, bookmark and share, then in-app downloads through
 * DownloadManager and the two full-screen players. Each post screen loads its data from the pid
 * extra. Depending on the row, a link either starts a player with a video_url extra or opens its
 * address for another app.
 */
package lanritec.ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

import lanritec.ir.DataBase.DataBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** The movie and video posts, and the two video players they open. */
@RunWith(RobolectricTestRunner.class)
public class MovieTest extends Backend {

    @Test
    public void singleMovie() throws Exception {
        // Post 201 has six link rows, two comments and, as seen later, one subtitle.
        SingleMovie movie = launch(SingleMovie.class, "pid", "201");
        waitFor(() -> text(movie, R.id.mName).equals("سایه‌های کوه"));
        assertEquals("امتیاز IMDB: 7.8", text(movie, R.id.mLine3));
        assertTrue(text(movie, R.id.Description).startsWith("سفر دو برادر به دل کوه‌های البرز"));
        RecyclerView links = movie.findViewById(R.id.LoadDownloadList);
        waitFor(() -> links.getChildCount() == 6);
        // The play button of an online row starts a player with the clip's address. Tapping a
        // download row instead opens that same address as intent data.
        row(links, "پخش آنلاین 480p").findViewById(R.id.CPlay).performClick();
        assertEquals(url + "/media/clip.mp4", started().getStringExtra("video_url"));
        row(links, "دانلود 480p").performClick();
        assertEquals(Uri.parse(url + "/media/clip.mp4"), started().getData());

        tab(movie, 1);
        RecyclerView comments = movie.findViewById(R.id.LoadCommentList);
        waitFor(() -> comments.getChildCount() == 2);
        // Reply on a comment shows a label naming its author, and the next send goes out as a
        // reply.
        row(comments, "حسین").findViewById(R.id.Reply).performClick();
        waitFor(() -> text(movie, R.id.Replytxt).equals("پاسخ به نظر \"حسین\""));
        ((TextView) movie.findViewById(R.id.CommentTxt)).setText("ممنون از پاسخ");
        // With no commenter info saved, Send opens the info sheet instead of posting. After the
        // name and mail are saved, Send posts: a new dialog confirms it, the box is emptied and
        // the reply label is hidden.
        movie.findViewById(R.id.SendCM).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((TextView) sheet.findViewById(R.id.InfoName)).setText("مهمان");
        ((TextView) sheet.findViewById(R.id.InfoEmail)).setText("guest@example.com");
        sheet.findViewById(R.id.SvCmInfo).performClick();
        movie.findViewById(R.id.SendCM).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != sheet);
        assertEquals("پاسخ شما ثبت شد", dialogMessage());
        assertEquals("", text(movie, R.id.CommentTxt));
        assertEquals(View.GONE, movie.findViewById(R.id.Replytxt).getVisibility());

        movie.findViewById(R.id.ic_like).performClick();
        // Liking raises the shown count to 41 and shows the unlike icon. Both the like and the
        // bookmark are kept in the local database.
        waitFor(() -> text(movie, R.id.LikeCount).equals("41"));
        assertEquals(View.VISIBLE, movie.findViewById(R.id.ic_unlike).getVisibility());
        movie.findViewById(R.id.ic_bookmark).performClick();
        DataBase db = new DataBase(movie);
        assertTrue(db.CheckLike("201", "movie") && db.CheckBookMark("201", "movie"));
        db.close();
        movie.findViewById(R.id.ic_share).performClick();
        // The shared text is the title, a newline, and the post's address under url.
        assertEquals("سایه‌های کوه\n" + url + "/movie/201", shared());
    }

    @Test
    @Config(shadows = LegacyStorageRequest.class)
    public void movieWebRowSubtitlesAndDownloads() throws Exception {
        // Post 202 has a buy row with no play button, and it opens the site with the post's buy
        // query. Post 203 has no subtitles, so it shows the empty notice.
        SingleMovie paid = launch(SingleMovie.class, "pid", "202");
        RecyclerView links = paid.findViewById(R.id.LoadDownloadList);
        waitFor(() -> links.getChildCount() == 4);
        assertEquals(View.GONE, row(links, "خرید و تماشای کامل").findViewById(R.id.CPlay).getVisibility());
        row(links, "خرید و تماشای کامل").performClick();
        assertEquals(Uri.parse(url + "/?buy=202"), started().getData());
        tab(paid, 0);
        RecyclerView subtitles = paid.findViewById(R.id.LoadSubTitleList);
        waitFor(() -> subtitles.getChildCount() == 2);
        SingleMovie none = launch(SingleMovie.class, "pid", "203");
        tab(none, 0);
        waitFor(() -> none.findViewById(R.id.DontSubTitle).getVisibility() == View.VISIBLE);

        // In-app downloads (the stored setting "in") need the storage permission.
        new DataBase(paid).saveInfo("", "", "out", "in", "iran", "day", "yes");
        DownloadManager downloads = (DownloadManager) paid.getSystemService(Context.DOWNLOAD_SERVICE);
        // The first pass runs without the storage permission and must enqueue nothing. The second
        // pass grants it, so its movie and subtitle taps make the two requests counted after the
        // loop.
        for (boolean granted : new boolean[]{false, true}) {
            if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            SingleMovie movie = launch(SingleMovie.class, "pid", "201");
            RecyclerView rows = movie.findViewById(R.id.LoadDownloadList);
            waitFor(() -> rows.getChildCount() == 6);
            row(rows, "دانلود 720p").performClick();
            tab(movie, 0);
            RecyclerView subs = movie.findViewById(R.id.LoadSubTitleList);
            waitFor(() -> subs.getChildCount() == 1);
            // Tapping the subtitle name starts its download. Without the permission this tap is
            // refused with the same toast.
            subs.getChildAt(0).findViewById(R.id.Name).performClick();
            if (!granted) {
                assertEquals("به ما دسترسی به کارت حافظه را ندادید تا بتوانیم فایل را دانلود کنیم", ShadowToast.getTextOfLatestToast());
                assertEquals(0, shadowOf(downloads).getRequestCount());
            }
        }
        assertEquals(2, shadowOf(downloads).getRequestCount());
        List<String> saved = new ArrayList<>();
        for (long id = 0; id < 2; id++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(id));
            // Requests are read by id 0 and 1 in the order they were made. Each destination is cut
            // down to the part from Nex1Music on, so the external storage root does not matter.
            saved.add(request.getUri() + " " + request.getTitle() + " " + request.getDestination().getPath().replaceAll(".*/Nex1Music/", "Nex1Music/"));
        }
        // The movie is saved under Movie with its link's file name. The subtitle zip is saved
        // under SubTitle with a name taken from the release, not from its link.
        assertEquals(List.of(url + "/media/clip.mp4 clip.mp4 Nex1Music/Movie/clip.mp4",
                url + "/media/subtitle.zip Mountain.Shadows.2019.720p.zip Nex1Music/SubTitle/Mountain.Shadows.2019.720p.zip"), saved);
    }

    @Test
    public void singleVideows() throws Exception {
        Home home = launch(Home.class);
        RecyclerView videos = home.findViewById(R.id.LoadVideows);
        waitFor(() -> videos.getChildCount() > 0);
        // This video post is reached from Home's video list rather than launched directly.
        row(videos, "شب بی ستاره").performClick();
        SingleVideows video = next(SingleVideows.class);
        waitFor(() -> text(video, R.id.Title).equals("آرمان راد - شب بی ستاره"));
        assertEquals("شب بی ستاره است\nو راه خانه دور", text(video, R.id.lyrics));
        RecyclerView links = video.findViewById(R.id.LoadDownloadList);
        waitFor(() -> links.getChildCount() == 2);
        tab(video, 1);
        RecyclerView comments = video.findViewById(R.id.LoadCommentList);
        waitFor(() -> comments.getChildCount() == 1);
        row(comments, "نیما");
        video.findViewById(R.id.ic_like).performClick();
        // Liking raises the count to 13. The bookmark is stored as type videows with pid 301, and
        // play passes the clip address as video_url.
        waitFor(() -> text(video, R.id.LikeCount).equals("13"));
        video.findViewById(R.id.ic_bookmark).performClick();
        DataBase db = new DataBase(video);
        assertTrue(db.CheckBookMark("301", "videows"));
        db.close();
        video.findViewById(R.id.ic_share).performClick();
        assertEquals("آرمان راد - شب بی ستاره\n" + url + "/videows/301", shared());
        video.findViewById(R.id.ic_play).performClick();
        assertEquals(url + "/media/clip.mp4", started().getStringExtra("video_url"));

        // Post 302 has no lyrics, so the placeholder text shows and its link list stays empty.
        SingleVideows bare = launch(SingleVideows.class, "pid", "302");
        waitFor(() -> text(bare, R.id.lyrics).equals("متن ترانه موجود نیست"));
        assertEquals(0, ((RecyclerView) bare.findViewById(R.id.LoadDownloadList)).getAdapter().getItemCount());
    }

    /** Play before the post's info has come shows the no-link toast; a closed screen stops watching the volume. */
    @Test
    public void videoPlayWithoutInfoAndClose() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Counts the system settings observers before the screen exists, so an equal count after
        // destroy shows that none was left registered.
        int watching = shadowOf(resolver).getContentObservers(Settings.System.CONTENT_URI).size();
        // An unreachable address keeps the post's info from arriving, so play is pressed before
        // any link is known.
        Splash.MainURL = "http://127.0.0.1:1";
        ActivityController<SingleVideows> video = Robolectric.buildActivity(SingleVideows.class, new Intent().putExtra("pid", "301")).setup();
        video.get().findViewById(R.id.ic_play).performClick();
        assertEquals("متاسفانه لینکی برای پخش ویدئو پیدا نشد، شرمنده ایم!", ShadowToast.getTextOfLatestToast());
        video.pause().stop().destroy();
        assertEquals(watching, shadowOf(resolver).getContentObservers(Settings.System.CONTENT_URI).size());
    }

    @Test
    public void videoPlayers() throws Exception {
        for (Class<? extends Activity> screen : List.of(VideoPlayer.class, VideoPlayerPortrait.class)) {
            Activity activity = launch(screen, "video_url", url + "/media/clip.mp4");
            // Both players take their address from the video_url extra and load it as the player's
            // current item.
            Player player = ((PlayerView) activity.findViewById(R.id.videoFullScreenPlayer)).getPlayer();
            assertEquals(Uri.parse(url + "/media/clip.mp4"), player.getCurrentMediaItem().playbackProperties.uri);
            waitFor(() -> player.getPlaybackState() >= Player.STATE_READY);
            assertFalse(activity.findViewById(R.id.spinnerVideoDetails).isShown());
            // Seeking buffers again: the spinner shows while buffering and hides when ready.
            List<String> seen = new ArrayList<>();
            View spinner = activity.findViewById(R.id.spinnerVideoDetails);
            // Records each state change together with the spinner's visibility at that moment, so
            // the order of buffering and ready can be checked.
            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    seen.add(state + (spinner.getVisibility() == View.VISIBLE ? " shown" : " hidden"));
                }
            });
            player.seekTo(0);
            waitFor(() -> seen.contains(Player.STATE_READY + " hidden"));
            // A seek from the ready state passes through buffering first, and the spinner is
            // already visible when that change is reported.
            assertEquals(Player.STATE_BUFFERING + " shown", seen.get(0));
        }
    }
}
