package lanritec.ir;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the Robolectric tests: runs the stand-in backend (stubs/server.js) on a free port for
 * each test class, points Splash.MainURL at it, and does the host's part (ANDROID_ID).
 */
public abstract class Backend {

    private static Process server;
    protected static String url;

    @BeforeClass
    public static void startServer() throws Exception {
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
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        Splash.MainURL = url;
        Splash.AndroidID = "test-device";
        Splash.LoginHash = "";
    }

    /** Runs the main looper until the condition holds, as Volley delivers there from its own threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The texts a view shows, its children's in order, joined by " | ". */
    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + " | ";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }
}
