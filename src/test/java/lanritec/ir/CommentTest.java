/*
 * Checks the comment screen end to end. Comments posted straight to the server's send_comment
 * endpoint make a movie's comments run past a page. The test then opens the full list, pages it,
 * and replies to a comment as a guest through the name and email sheet. Last, it sends one comment
 * while leaving the screen.
 */
package lanritec.ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The comment screen, reached from a post with more than one page of comments. */
@RunWith(RobolectricTestRunner.class)
public class CommentTest extends Backend {

    @Test
    public void commentScreen() throws Exception {
        // Other users comment 50 times on movie 201, so its comments fill more than a page.
        for (int i = 1; i <= 50; i++) {
            // Each comment is a form-encoded post; any status but 200 fails the test here, before
            // any screen opens.
            HttpURLConnection post = (HttpURLConnection) new URL(url + "/send_comment").openConnection();
            post.setDoOutput(true);
            post.getOutputStream().write(("type=movie&post_id=201&parent=0&user_name=Sara&user_email=sara%40example.com&comment=c" + i)
                    .getBytes(StandardCharsets.UTF_8));
            assertEquals(200, post.getResponseCode());
        }
        SingleMovie movie = launch(SingleMovie.class, "pid", "201");
        waitFor(() -> text(movie, R.id.mName).equals("سایه‌های کوه"));
        tab(movie, 1);
        // The comments tab fills in the background, so the test waits for the more-comments link
        // before clicking it.
        waitFor(() -> movie.findViewById(R.id.TxtMoreCm).isShown());
        movie.findViewById(R.id.TxtMoreCm).performClick();
        Comment screen = next(Comment.class);
        assertEquals("سایه‌های کوه", text(screen, R.id.subject));
        RecyclerView list = screen.findViewById(R.id.LoadCommentList);
        // The first page holds 50 rows. Scrolling to the last one loads the next page, bringing
        // the count to 52, and the subject must still show after that load.
        waitFor(() -> list.getAdapter().getItemCount() == 50);
        list.scrollToPosition(49);
        waitFor(() -> list.getAdapter().getItemCount() == 52 && text(screen, R.id.subject).equals("سایه‌های کوه"));
        list.scrollToPosition(51);
        // Waiting for a view holder at position 51 makes sure the last row is laid out, so row()
        // can find it among the list's children.
        waitFor(() -> list.findViewHolderForAdapterPosition(51) != null);
        row(list, "حسین").findViewById(R.id.Reply).performClick();
        waitFor(() -> text(screen, R.id.Replytxt).equals("پاسخ به نظر \"حسین\""));

        ((TextView) screen.findViewById(R.id.CommentTxt)).setText("من هم موافقم");
        screen.findViewById(R.id.SendCM).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Each entry is a name, an email, and the toast expected for it; each of these entries
        // keeps the sheet open.
        String[][] entries = {{"", "guest@example.com", "اطلاعات مورد نیاز را وارد کنید"},
                {"مهمان", "", "اطلاعات مورد نیاز را وارد کنید"}, {"مهمان", "guest@", "آدرس ایمیل وارد شده صحیح نمی باشد"}};
        for (String[] entry : entries) {
            ((TextView) sheet.findViewById(R.id.InfoName)).setText(entry[0]);
            ((TextView) sheet.findViewById(R.id.InfoEmail)).setText(entry[1]);
            sheet.findViewById(R.id.SvCmInfo).performClick();
            assertEquals(entry[2], ShadowToast.getTextOfLatestToast());
            assertTrue(sheet.isShowing());
        }
        ((TextView) sheet.findViewById(R.id.InfoEmail)).setText("guest@example.com");
        sheet.findViewById(R.id.SvCmInfo).performClick();
        assertFalse(sheet.isShowing());
        screen.findViewById(R.id.SendCM).performClick();
        // The reply's confirmation is a new dialog, not the sheet; after it, the text box is empty
        // and the reply line is hidden.
        waitFor(() -> ShadowDialog.getLatestDialog() != sheet);
        assertEquals("پاسخ شما ثبت شد", dialogMessage());
        assertEquals("", text(screen, R.id.CommentTxt));
        assertEquals(View.GONE, screen.findViewById(R.id.Replytxt).getVisibility());

        // A comment sent just before leaving the screen shows no dialog on the finished screen.
        Dialog shown = ShadowDialog.getLatestDialog();
        ((TextView) screen.findViewById(R.id.CommentTxt)).setText("خداحافظ");
        screen.findViewById(R.id.SendCM).performClick();
        screen.onBackPressed();
        // The send button returning to its idle label shows the request has finished, and no
        // dialog newer than the earlier one may have appeared.
        waitFor(() -> text(screen, R.id.SendCM).equals("ارسال نظر"));
        assertEquals(shown, ShadowDialog.getLatestDialog());
    }
}
