/*
 * Robolectric tests that drive real screens and adapters against the Backend helpers (url, launch,
 * started, waitFor) and check what they show or send. The download test builds rows with link and
 * binds them through bind, without any RecyclerView, so view types and play-button visibility can
 * be read row by row. The comment test records every queued send_comment request body from the
 * shared Volley queue into one list. The send and reply helpers then use that list to read the
 * parent field of each comment that goes out.
 */
package lanritec.ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import lanritec.ir.Adapter.DownloadListAdapter;
import lanritec.ir.Adapter.MovieAdapterCategory;
import lanritec.ir.Adapter.MusicAdapterCategory;
import lanritec.ir.DataBase.DataBase;
import lanritec.ir.DataModel.DownloadListData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules the screens rest on: download rows, the search grid, the comment parent. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends Backend {

    /**
     * Title and action both take the action argument, and the post id and file name are fixed, so
     * only url, type, action and category vary between rows.
     */
    static DownloadListData link(String url, String type, String action, String cat) {
        DownloadListData row = new DownloadListData();
        row.setTitle(action);
        row.setUrl(url);
        row.setType(type);
        row.setAction(action);
        row.setTypeCat(cat);
        row.setPostID("108");
        row.setFileName("Arman Rad-Beginning");
        return row;
    }

    /** The bound row of a one-row (or longer) list. */
    static View bind(DownloadListAdapter adapter, int position) {
        // A bare FrameLayout on the adapter's context serves as parent, and the view type comes
        // from the adapter itself, so the header or track layout is chosen as a RecyclerView would
        // choose it.
        DownloadListAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(adapter.context), adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    @Test
    public void downloadRowTypesAndPlayButtons() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        String mp3 = url + "/media/tone.mp3", mp4 = url + "/media/clip.mp4";
        // A "title" url makes a header even with a "play" type; a "play" type makes a track row.
        List<DownloadListData> rows = List.of(link("title", "title", "title", "music"), link("title", "play", "title", "music"),
                link(mp3, "play", "play", "music"), link(mp3, "mp3", "download", "music"), link("title", "", "title", "movie"),
                link(mp4, "", "play", "movie"), link(mp4, "", "download", "movie"), link(url + "/?buy=202", "", "web", "movie"));
        // Type 1 is expected for every row whose url is "title", whatever its type. Type 2 is
        // expected only for the music row with a real url and type "play". Every other row is
        // expected to be 0.
        int[] types = {1, 1, 2, 0, 1, 0, 0, 0};
        // A null entry leaves that row's play button unchecked. Buttons should be visible on the
        // music play row and on both mp4 movie rows, but not on download, web or header rows.
        Boolean[] play = {false, null, true, false, false, true, true, false};
        DownloadListAdapter adapter = new DownloadListAdapter(host, rows);
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(types[i], adapter.getItemViewType(i));
            View row = bind(adapter, i);
            if (play[i] != null) assertEquals(play[i], row.findViewById(R.id.CPlay).getVisibility() == View.VISIBLE);
        }

        // Play online on a movie row opens the player only for mp4, mkv and flv files.
        String[][] files = {{"http://h/v/Film%20One.MKV?name=a.avi", null}, {"http://h/v/film.flv", null},
                {mp4 + "?t=1", null}, {"http://h/v/film.avi?name=a.mp4", "AVI"}, {"http://h/v/film.wmv", "WMV"}};
        // Each file gets its own one-row adapter with a download action. Clicking play should
        // either start the player with the url unchanged in video_url, or start nothing and show a
        // toast.
        for (String[] file : files) {
            View row = bind(new DownloadListAdapter(host, List.of(link(file[0], "", "download", "movie"))), 0);
            row.findViewById(R.id.CPlay).performClick();
            // The extension is taken from the path before any query, ignoring case:
            // "Film%20One.MKV?name=a.avi" plays, while "film.avi?name=a.mp4" is refused, and the
            // toast names the format upper-cased as AVI.
            if (file[1] == null) {
                assertEquals(file[0], started().getStringExtra("video_url"));
            } else {
                assertNull(started());
                assertEquals("متاسفانه پخش آنلاین فرمت " + file[1] + " را پشتیبانی نمی کند", ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void searchTypeChoosesTheGrid() {
        // "video" sits in the music group, so it must get the three-column music grid.
        String[] music = {"mp3", "music", "album", "video"}, movie = {"movie", "serial", "animation", "documentary"};
        for (String[] types : new String[][]{music, movie}) {
            for (String type : types) {
                RecyclerView grid = launch(Search.class, "text", "", "type", type).findViewById(R.id.loadcnt);
                assertEquals(types == music ? MusicAdapterCategory.class : MovieAdapterCategory.class, grid.getAdapter().getClass());
                assertEquals(types == music ? 3 : 2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
            }
        }
        // An "artist" search leaves the grid with no adapter at all.
        assertNull(((RecyclerView) launch(Search.class, "text", "", "type", "artist").findViewById(R.id.loadcnt)).getAdapter());
        // With action "advanced" and no text extra, even type "music" gets the two-column movie
        // grid, and a dialog is showing.
        Search advanced = launch(Search.class, "type", "music", "action", "advanced");
        RecyclerView grid = advanced.findViewById(R.id.loadcnt);
        assertEquals(MovieAdapterCategory.class, grid.getAdapter().getClass());
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Sends a comment and returns the parent it went out with. */
    static String send(Activity screen, List<String> bodies) throws Exception {
        // The comment text carries the current count, so each send differs, and the body at index
        // before belongs to this send.
        int before = bodies.size();
        ((TextView) screen.findViewById(R.id.CommentTxt)).setText("نظر " + before);
        screen.findViewById(R.id.SendCM).performClick();
        // Waits both for a new body and for the button to read ارسال نظر, so the next step starts
        // from the same button state.
        waitFor(() -> bodies.size() > before && text(screen, R.id.SendCM).equals("ارسال نظر"));
        // The body is read as form fields split on "&", and the first parent value is returned
        // undecoded, so "...&parent=3" gives "3".
        for (String param : bodies.get(before).split("&"))
            if (param.startsWith("parent=")) return param.substring("parent=".length());
        throw new AssertionError("no parent in " + bodies.get(before));
    }

    static void reply(Activity screen, String to) throws Exception {
        RecyclerView comments = screen.findViewById(R.id.LoadCommentList);
        // The list must have rows before the row with that name can be found; after the click, the
        // wait lasts until the reply bar is shown.
        waitFor(() -> comments.getChildCount() > 0);
        row(comments, to).findViewById(R.id.Reply).performClick();
        waitFor(() -> screen.findViewById(R.id.Replytxt).isShown());
    }

    @Test
    public void commentParentIsZeroUnlessReplying() throws Exception {
        List<String> bodies = new ArrayList<>();
        // getBody can throw Volley's AuthFailureError, which is rethrown as an AssertionError so a
        // failed capture fails the test.
        AppSingleton.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            try {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().endsWith("/send_comment"))
                    bodies.add(new String(request.getBody(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // A sender name and email are saved before any comment screen opens.
        new DataBase(AppSingleton.getInstance()).saveCmInfo("مهمان", "guest@example.com");

        Comment comments = launch(Comment.class, "postid", "101", "title", "باران پاییزی", "type", "music");
        reply(comments, "Reza");
        // The first send after replying to Reza carries parent 3, and the next send carries 0, so
        // the parent is reset after each send.
        assertEquals("3", send(comments, bodies));
        assertEquals("0", send(comments, bodies));
        reply(comments, "مریم");
        // Closing the reply bar also resets the parent to 0.
        comments.findViewById(R.id.IcCloseRelpy).performClick();
        assertEquals("0", send(comments, bodies));
        // A reply left open on one post's screen is not sent from another post's screen.
        reply(comments, "Reza");
        assertEquals("0", send(launch(Comment.class, "postid", "102", "title", "", "type", "music"), bodies));

        SingleMovie movie = launch(SingleMovie.class, "pid", "201");
        tab(movie, 1);
        reply(movie, "حسین");
        // On the movie screen, clicking the reply text itself cancels the reply.
        movie.findViewById(R.id.Replytxt).performClick();
        assertEquals("0", send(movie, bodies));
        reply(movie, "حسین");
        assertEquals("0", send(launch(SingleMovie.class, "pid", "202"), bodies));
        assertEquals("0", send(launch(SingleVideows.class, "pid", "301"), bodies));
    }
}
