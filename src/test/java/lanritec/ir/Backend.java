/*
 * Shared setup and helpers for the Robolectric tests. One Node server process per test class gives
 * the app a live HTTP backend, and each test gets its address and a fixed device id before it
 * runs. The helpers start screens in Android's lifecycle order, poll the main looper until
 * Volley's answers arrive, and find views by the text they show.
 */
package lanritec.ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Base of the Robolectric tests: runs the stand-in backend (stubs/server.js) on a free port for
 * each test class, points Splash.MainURL at it, and does the host's part (ANDROID_ID).
 */
public abstract class Backend {

    /**
     * One process per test class, started before the first test and destroyed after the last.
     */
    private static Process server;
    protected static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server pick a free port; its error output goes to the test's own
        // console.
        server = new ProcessBuilder("node", new File("stubs/server.js").getAbsolutePath(), "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        url = "http://127.0.0.1:" + line.substring("listening ".length()).trim();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void host() {
        // The device id is written both to the system settings and to Splash, so code reading
        // either sees the same value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        Splash.MainURL = url;
        Splash.AndroidID = "test-device";
        Splash.LoginHash = "";
    }

    /** Runs the main looper until the condition holds, as Volley delivers there from its own threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Fails the test after 15 seconds. Each round runs the queued main-thread tasks, then
        // sleeps 10 ms to give Volley's worker threads time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Runs the main looper's clock forward while the condition does not hold. */
    public static void passTimeUntil(BooleanSupplier condition) throws InterruptedException {
        waitFor(() -> {
            // Each check first moves the looper's clock 200 ms forward, which runs delayed posts
            // such as timers; waitFor's 15-second real-time limit still applies.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.getAsBoolean();
        });
    }

    /** Starts Home with the given intent and waits until its last list is filled. */
    public static Home openHome(Intent intent) throws InterruptedException {
        Home home = Robolectric.buildActivity(Home.class, intent).setup().get();
        // The videos list serves as the sign that Home's loads are done; the extra idle runs any
        // work posted by that last delivery.
        waitFor(() -> ((RecyclerView) home.findViewById(R.id.LoadVideows)).getAdapter().getItemCount() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** The texts a view shows, its children's in order, joined by " | ". */
    public static String texts(View view) {
        // Hidden views add nothing, and views that are neither text nor group give an empty
        // string. A layout holding visible texts a and b gives "a | b | ".
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + " | ";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    /**
     * The controller of the screen last brought to the front, shared by launch and next.
     */
    private static ActivityController<? extends Activity> front;

    /** Brings a screen to the front with the given string extras; the screen in front pauses and stops. */
    public static <T extends Activity> T launch(Class<T> screen, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return show(Robolectric.buildActivity(screen, intent));
    }

    /** The last activity the app asked to start. */
    public static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts what the app asked for, as Android would; it must be the given screen. */
    public static <T extends Activity> T next(Class<T> screen) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each started
        // activity is returned once.
        Intent intent = started();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return show(Robolectric.buildActivity(screen, intent));
    }

    private static <T extends Activity> T show(ActivityController<T> screen) {
        // A controller left from an earlier test belongs to another application instance and is
        // ignored, so only a screen of the current test is paused and stopped.
        ActivityController<? extends Activity> behind =
                front != null && front.get().getApplication() == RuntimeEnvironment.getApplication() ? front : null;
        // Pausing before the new screen is set up, and stopping after, follows the order Android
        // uses when one activity covers another.
        if (behind != null) behind.pause();
        front = screen.setup();
        if (behind != null) behind.stop();
        return screen.get();
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The child of a list (a RecyclerView or a ViewPager) that shows the given text. */
    public static View row(ViewGroup list, String shown) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (shows(list.getChildAt(i), shown)) return list.getChildAt(i);
        throw new AssertionError("no row shows " + shown);
    }

    private static boolean shows(View view, String shown) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(shown)) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), shown)) return true;
        return false;
    }

    public static void tab(Activity screen, int position) {
        ((TabLayout) screen.findViewById(R.id.tab_layout)).getTabAt(position).select();
    }

    /** The text the app handed to the share chooser it started last. */
    public static String shared() {
        // The chooser intent carries the share intent as its EXTRA_INTENT, and that intent's
        // EXTRA_TEXT is the shared text.
        return started().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }

    public static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Scrolls a list to its last row until it holds the given number of rows, a page at a time. */
    public static void scrollUntil(RecyclerView list, int rows) throws InterruptedException {
        while (list.getAdapter().getItemCount() < rows) {
            int shown = list.getAdapter().getItemCount();
            // Example: with pages of 3 and 7 rows wanted, the count goes 3, 6, 7. A page that adds
            // nothing makes waitFor time out.
            list.scrollToPosition(shown - 1);
            waitFor(() -> list.getAdapter().getItemCount() > shown);
        }
    }

    /** Logs in as the seed user through Home's login sheet. */
    public static void login(Home home) throws InterruptedException {
        home.findViewById(R.id.ic_profile).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((TextView) sheet.findViewById(R.id.LoginEmail)).setText("ali@example.com");
        ((TextView) sheet.findViewById(R.id.LoginPassword)).setText("secret123");
        sheet.findViewById(R.id.LoginSend).performClick();
        // Login is done once Splash holds a non-empty hash.
        waitFor(() -> !Splash.LoginHash.isEmpty());
    }
}
