/*
 * Builds every listed activity through its full Robolectric lifecycle, with the extras that
 * activity reads. A run passes only if each screen's onCreate inflates and casts its views without
 * throwing. Every screen except ReceiveShareURL must also still be running afterwards.
 */
package lanritec.ir;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every activity of the manifest opens with the extras it needs, so each id and view class is right. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends Backend {

    private void open(Class<? extends Activity> screen, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        // Extras come as key and value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // ReceiveShareURL may finish itself, since it only handles the incoming link.
        assertFalse(activity.isFinishing() && screen != ReceiveShareURL.class);
    }

    @Test
    public void everyScreenOpens() throws Exception {
        open(Splash.class);
        open(Home.class);
        open(SingleMusic.class, "pid", "101");
        open(SingleMovie.class, "pid", "201");
        open(SingleVideows.class, "pid", "301");
        open(SingleArtist.class, "aid", "1");
        open(SinglePlaylist.class, "plid", "1");
        open(PlayList.class, "plid", "1");
        open(Comment.class, "postid", "101", "title", "t", "type", "music");
        open(Search.class, "text", "a", "type", "music");
        open(Category.class, "title", "t", "type", "music", "category", "new");
        open(Bookmark.class);
        open(ContactUS.class);
        open(VideoPlayer.class, "video_url", url + "/media/clip.mp4");
        open(VideoPlayerPortrait.class, "video_url", url + "/media/clip.mp4");
        // This screen is built directly from an ACTION_VIEW intent with a link rather than through
        // open, so it gets no finishing check.
        Robolectric.buildActivity(ReceiveShareURL.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://server1.example/music/101"))).setup();
        waitFor(() -> true);
    }
}
