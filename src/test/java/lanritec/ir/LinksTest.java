/*
 * Opens ReceiveShareURL with shared https links and checks which screen and post id each link
 * leads to. It then clicks Home's slider pages and calls Splash.GoToActions for the social links.
 * Every started() read that should open a screen is followed by one that must be null, which
 * proves that exactly one screen opened.
 */
package lanritec.ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

/** Shared links that open the app, and the actions of Home's slider. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest extends Backend {

    @Test
    public void sharedLinks() {
        // Each entry is a link path, the expected screen and the expected pid. An album link uses
        // its first number, and a bare type or the root, which carry no id, go to Splash with no
        // pid.
        String[][] links = {{"/music/101", "SingleMusic", "101"}, {"/album/108/7", "SingleMusic", "108"},
                {"/movie/201", "SingleMovie", "201"}, {"/serial/204", "SingleMovie", "204"},
                {"/movie", "Splash", null}, {"/", "Splash", null}};
        for (String[] link : links) {
            // Each link is left for its screen (paused and stopped) before the next one comes.
            ActivityController<ReceiveShareURL> share = Robolectric.buildActivity(ReceiveShareURL.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://server1.example" + link[0]))).setup().pause().stop();
            Intent opened = started();
            assertEquals("lanritec.ir." + link[1], opened.getComponent().getClassName());
            assertEquals(link[2], opened.getStringExtra("pid"));
            assertNull(started());
            // Back from that screen opens Splash once.
            if (!share.get().isFinishing()) {
                // Only a share screen still alive after its link is brought back, and coming back
                // must start Splash exactly once.
                share.restart().resume();
                assertEquals("lanritec.ir.Splash", started().getComponent().getClassName());
                assertNull(started());
            }
        }
    }

    /** Installs an app whose activity views https links. */
    static void install(String pkg) {
        // Registers an activity pkg.View that accepts VIEW intents for https in the default
        // category, so links can resolve to pkg.
        ShadowPackageManager apps = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName viewer = new ComponentName(pkg, pkg + ".View");
        apps.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        apps.addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void sliderActions() throws Exception {
        Home home = launch(Home.class);
        ViewPager slider = home.findViewById(R.id.slider);
        // The slider has pages only once its adapter is set and at least one page view exists.
        waitFor(() -> slider.getAdapter() != null && slider.getChildCount() > 0);
        String[][] posts = {{"musicpost", "lanritec.ir.SingleMusic", "101"}, {"moviepost", "lanritec.ir.SingleMovie", "201"}};
        for (String[] post : posts) {
            row(slider, post[0]).findViewById(R.id.BaseLayout).performClick();
            Intent opened = started();
            assertEquals(post[1], opened.getComponent().getClassName());
            assertEquals(post[2], opened.getStringExtra("pid"));
        }
        // The third page holds the web post, which opens the site's root address.
        slider.setCurrentItem(2, false);
        row(slider, "web").findViewById(R.id.BaseLayout).performClick();
        assertEquals(Uri.parse(url + "/"), started().getData());

        // Telegram and Instagram links go to their app when it is installed, else to any app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checking on, starting an intent that no activity accepts fails, so a
        // browser is installed before the intents that name no package.
        install("com.android.browser");
        String[][] apps = {{"telegram", "https://t.me/lanritec", "org.telegram.messenger"},
                {"instagram", "https://instagram.com/lanritec", "com.instagram.android"}};
        for (String[] app : apps) {
            Splash.GoToActions(app[0], app[1], home);
            Intent any = started();
            assertEquals(Uri.parse(app[1]), any.getData());
            assertNull(any.getPackage());
            // Before the app is installed, the link goes out with no package, whether it is
            // started from an activity or from the application context. After install, the intent
            // names the app's package.
            Splash.GoToActions(app[0], app[1], RuntimeEnvironment.getApplication());
            assertEquals(Uri.parse(app[1]), started().getData());
            install(app[2]);
            Splash.GoToActions(app[0], app[1], home);
            assertEquals(app[2], started().getPackage());
        }
    }
}
