/*
 * Checks how the app starts: Splash finding a server that answers or falling back through its
 * list, Splash left early, and Home with its lists, search, login sheet and settings sheet.
 * Splash.MainURL and Splash.LoginHash are static state that Splash, Home and these checks all
 * read. When the backend answers, MainURL ends equal to url.
 */
package lanritec.ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;

import com.jaredrummler.materialspinner.MaterialSpinner;

import lanritec.ir.DataBase.DataBase;
import lanritec.ir.DataBase.DbContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends Backend {

    /**
     * The Robolectric application, whose shadow records the activities started through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private Home openHome() throws InterruptedException {
        return openHome(new Intent(app, Home.class));
    }

    @Test
    public void splashReachesHomeAndHomeShowsTheBackendLists() throws Exception {
        Robolectric.buildActivity(Splash.class).setup();
        // Simulated time is advanced until Splash has started its next screen. That same intent is
        // then used to open Home, so Home sees exactly what Splash passed.
        passTimeUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Home.class.getName(), next.getComponent().getClassName());
        assertEquals(url, Splash.MainURL);

        Home home = openHome(next);
        // The slider has three pages, and each of the four lists got at least one item from the
        // backend.
        assertEquals(3, ((ViewPager) home.findViewById(R.id.slider)).getAdapter().getCount());
        assertTrue(texts(home.findViewById(R.id.LoadSpecial)).contains("باران پاییزی"));
        for (int id : new int[]{R.id.LoadMusic, R.id.LoadMovie, R.id.LoadArtist, R.id.LoadPlaylist})
            assertTrue(((RecyclerView) home.findViewById(id)).getAdapter().getItemCount() > 0);

        home.findViewById(R.id.MoreMovie).performClick();
        Intent more = shadowOf(app).getNextStartedActivity();
        // More on movies opens the list with type movie and category new. The search button passes
        // the typed text together with the list type.
        assertEquals("movie", more.getStringExtra("type"));
        assertEquals("new", more.getStringExtra("category"));
        ((EditText) home.findViewById(R.id.SearchText)).setText("باران");
        home.findViewById(R.id.SearchMusic).performClick();
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(Search.class.getName(), search.getComponent().getClassName());
        assertEquals("باران", search.getStringExtra("text"));
        assertEquals("music", search.getStringExtra("type"));
    }

    @Test
    public void splashWalksItsFallbackListAndThenShowsRefresh() throws Exception {
        // Port 9 on the loopback address gets no answer, so Splash moves through its fallback
        // addresses. Once it ends on the last one, it hides the progress bar, shows refresh and
        // opens no screen.
        Splash.MainURL = "http://127.0.0.1:9";
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        View refresh = splash.findViewById(R.id.ic_refresh);
        passTimeUntil(() -> refresh.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, splash.findViewById(R.id.pb).getVisibility());
        assertEquals("http://server6.example", Splash.MainURL);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void splashLeftWhileCheckingOpensNothing() throws Exception {
        Robolectric.buildActivity(Splash.class).setup().pause().stop().destroy();
        // The activity is destroyed right after setup. Sixty simulated seconds then pass, each
        // with a short real sleep so background work can post its result, and still no screen
        // starts.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void loginOpensProfileAndAWrongPasswordLeavesNoHash() throws Exception {
        Home home = openHome();
        home.findViewById(R.id.ic_profile).performClick();
        // While logged out, the profile icon shows the login sheet, and its views are reached from
        // the sheet's root view.
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.LoginSend).getRootView();
        ((EditText) sheet.findViewById(R.id.LoginEmail)).setText("ali@example.com");
        ((EditText) sheet.findViewById(R.id.LoginPassword)).setText("wrong");
        sheet.findViewById(R.id.LoginSend).performClick();
        // A wrong password ends with a toast and leaves no hash, either in memory or in the
        // database.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("", Splash.LoginHash);
        assertEquals("", new DataBase(home).getHash());

        ((EditText) sheet.findViewById(R.id.LoginPassword)).setText("secret123");
        sheet.findViewById(R.id.LoginSend).performClick();
        // The right password stores the same hash in Splash.LoginHash and in the database, and it
        // shows the logout icon.
        waitFor(() -> !Splash.LoginHash.isEmpty());
        assertEquals(Splash.LoginHash, new DataBase(home).getHash());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ic_logout).getVisibility());

        home.findViewById(R.id.ic_profile).performClick();
        // Once logged in, the profile icon starts Profile instead of the sheet, and Profile fills
        // in the account from the backend.
        Intent profile = shadowOf(app).getNextStartedActivity();
        assertEquals(Profile.class.getName(), profile.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(Profile.class, profile).setup().get();
        waitFor(() -> ((TextView) screen.findViewById(R.id.C_Name)).getText().toString().equals("علی رضایی"));
        assertEquals("ali@example.com", ((TextView) screen.findViewById(R.id.C_Email)).getText().toString());
    }

    @Test
    public void settingsSavedAsNightMakeTheNextScreenNight() throws Exception {
        Home home = openHome();
        home.findViewById(R.id.ic_settings).performClick();
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.SvSettings).getRootView();
        ((MaterialSpinner) sheet.findViewById(R.id.spinner_theme)).setSelectedIndex(1);
        ((MaterialSpinner) sheet.findViewById(R.id.spinner_dl_music)).setSelectedIndex(1);
        // Index 1 of the theme spinner saves night and index 1 of the music download spinner saves
        // in. The country keeps its default, iran.
        sheet.findViewById(R.id.SvSettings).performClick();
        DataBase db = new DataBase(home);
        assertEquals("night", db.getInfo(DbContract.Options.Theme));
        assertEquals("in", db.getInfo(DbContract.Options.DLMusic));
        assertEquals("iran", db.getInfo(DbContract.Options.UserCountry));

        Activity next = Robolectric.buildActivity(Bookmark.class).setup().get();
        TypedValue primary = new TypedValue();
        // A screen created afterwards reads the saved theme, so its colorPrimary resolves to the
        // night colour.
        next.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(next.getColor(R.color.night_primary), primary.data);
    }
}
