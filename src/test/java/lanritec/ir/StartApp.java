/*
 * Launches Splash and lets time pass until it starts another activity. It then opens Home from
 * that intent through openHome and prints the app name, the toolbar texts, the slider and each
 * home list with its heading.
 */
package lanritec.ir;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under its host (not a test, so the test run leaves it out): the stand-in backend
 * on a free port, Splash pointed at it, Splash followed to Home, and Home's screen printed once its
 * lists are filled. Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends Backend {

    @Test
    public void start() throws Exception {
        Robolectric.buildActivity(Splash.class).setup();
        // peek leaves the intent queued, and getNextStartedActivity below then removes it.
        passTimeUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Home home = openHome(next);
        // LoadVideows serves only to find the container that holds all the home lists.
        RecyclerView last = home.findViewById(R.id.LoadVideows);

        System.out.println("\n" + home.getString(R.string.app_name) + ": " + next.getComponent().getShortClassName()
                + " against the stand-in backend at " + url);
        System.out.println("[" + texts((ViewGroup) home.findViewById(R.id.ic_settings).getParent()) + "]");
        System.out.println("اسلایدر: " + texts(home.findViewById(R.id.slider)));
        ViewGroup lists = (ViewGroup) last.getParent();
        // The loop starts at 1 because each list's heading is its previous sibling, which is cast
        // to TextView, so a list at index 0 would have no heading.
        for (int i = 1; i < lists.getChildCount(); i++)
            if (lists.getChildAt(i) instanceof RecyclerView)
                System.out.println(((TextView) lists.getChildAt(i - 1)).getText() + ": " + texts(lists.getChildAt(i)));
    }
}
