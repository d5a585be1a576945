/*
 * Opens Category, Search and Bookmark from Home and checks their lists against the backend's data:
 * the first items, the total across pages, an advanced movie search, and bookmarks written
 * straight into the database. Each paged list is scrolled to its end and must still hold its total
 * after one more page comes back empty.
 */
package lanritec.ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaredrummler.materialspinner.MaterialSpinner;

import lanritec.ir.Adapter.MovieAdapterCategory;
import lanritec.ir.DataBase.DataBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The category, search and bookmark lists, opened from Home. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest extends Backend {

    /** After the last page the list asks once more, gets an empty page and stays as it is. */
    static void endsWith(Activity screen, RecyclerView list, int rows, String title) throws Exception {
        // Rows are loaded by scrolling until the count is reached. Scrolling to the last row then
        // sends the extra request, and the count is checked once the title shows.
        scrollUntil(list, rows);
        list.scrollToPosition(rows - 1);
        waitFor(() -> text(screen, R.id.subject).equals(title));
        assertEquals(rows, list.getAdapter().getItemCount());
    }

    @Test
    public void category() throws Exception {
        Home home = launch(Home.class);
        int[] more = {R.id.MoreMusic, R.id.MoreMovie, R.id.MoreVideows};
        String[] titles = {"آهنگ های جدید", "فیلم های جدید", "ویدیو های جدید"};
        String[] newest = {"پرواز (موزیک ویدیو)", "راز کوچه", "شب بی ستاره"};
        // Totals across all pages for the music, movie and video categories, in the order of the
        // More buttons.
        int[] all = {16, 7, 4};
        for (int i = 0; i < more.length; i++) {
            home.findViewById(more[i]).performClick();
            Category category = next(Category.class);
            RecyclerView list = category.findViewById(R.id.loadcnt);
            waitFor(() -> list.getChildCount() > 0);
            // The newest item must be among the rows shown.
            row(list, newest[i]);
            endsWith(category, list, all[i], titles[i]);
        }
    }

    @Test
    public void search() throws Exception {
        Home home = launch(Home.class);
        home.findViewById(R.id.SearchMusic).performClick();
        Search music = next(Search.class);
        RecyclerView grid = music.findViewById(R.id.loadcnt);
        // With no search text, the music search returns 12 results in all.
        endsWith(music, grid, 12, "نتایج جستجو");
        ((TextView) home.findViewById(R.id.SearchText)).setText("دریا");
        home.findViewById(R.id.SearchMovie).performClick();
        Search movie = next(Search.class);
        RecyclerView movies = movie.findViewById(R.id.loadcnt);
        waitFor(() -> movies.getChildCount() == 1);
        row(movies, "خانه کنار دریا");

        // The advanced movie form, opened from the music search.
        music.findViewById(R.id.amSearch).performClick();
        // Each amSearch click shows the same dialog again, so sheet and field stay valid for the
        // later clicks.
        Dialog sheet = ShadowDialog.getLatestDialog();
        TextView field = sheet.findViewById(R.id.search_field);
        sheet.findViewById(R.id.search_start).performClick();
        // Starting with an empty form only shows a toast. A text with no match closes the sheet
        // and reports that nothing was found.
        assertEquals("فرم جستجو رو پر کنید", ShadowToast.getTextOfLatestToast());
        field.setText("ناشناخته");
        sheet.findViewById(R.id.search_start).performClick();
        waitFor(() -> !sheet.isShowing());
        assertEquals("متاسفانه چیزی یافت نشد", ShadowToast.getTextOfLatestToast());
        music.findViewById(R.id.amSearch).performClick();
        field.setText("");
        ((MaterialSpinner) sheet.findViewById(R.id.spinner_type)).setSelectedIndex(1);
        ((MaterialSpinner) sheet.findViewById(R.id.spinner_rate)).setSelectedIndex(3);
        // With empty text, type index 1 and rate index 3 are enough to search, and the results
        // replace the music grid with two movie rows.
        sheet.findViewById(R.id.search_start).performClick();
        waitFor(() -> grid.getAdapter() instanceof MovieAdapterCategory && grid.getChildCount() == 2);
        row(grid, "سایه‌های کوه");
        row(grid, "خانه کنار دریا");
    }

    @Test
    public void bookmarks() throws Exception {
        Home home = launch(Home.class);
        DataBase db = new DataBase(home);
        for (String[] mark : new String[][]{{"101", "music"}, {"110", "music"}, {"203", "movie"}, {"301", "videows"}})
            db.AddRemoveBookMark(mark[0], mark[1]);
        // The marks, including one of type videows, were written to the database before the screen
        // opened. The music and movie lists each show only their own type.
        home.findViewById(R.id.ic_bookmark).performClick();
        Bookmark marks = next(Bookmark.class);
        RecyclerView music = marks.findViewById(R.id.loadcntmusic);
        waitFor(() -> music.getChildCount() == 2);
        row(music, "باران پاییزی");
        row(music, "نسیم");
        tab(marks, 0);
        // Switching to tab 0 hides the music list and shows the movie list.
        assertFalse(music.isShown());
        RecyclerView movies = marks.findViewById(R.id.loadcntmovie);
        waitFor(() -> movies.getChildCount() == 1);
        row(movies, "خانه کنار دریا");
    }
}
