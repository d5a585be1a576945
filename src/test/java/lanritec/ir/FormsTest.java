/*
 * Drives the contact form and the profile screen from Home against the Backend base's server,
 * filling fields by id and checking the errors, dialogs, toasts and button labels that follow. The
 * contact test covers validation, a send that succeeds and resets the form, and a send cut short
 * by leaving. The profile test covers loading, validation, a save that fails against an
 * unreachable address, and a save that succeeds and finishes the screen.
 */
package lanritec.ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The contact form and the user's profile, opened from Home. */
@RunWith(RobolectricTestRunner.class)
public class FormsTest extends Backend {

    /**
     * Sets each field id's text to the value at the same index, so values must have at least as
     * many entries as fields.
     */
    static void fill(Activity screen, int[] fields, String... values) {
        for (int i = 0; i < fields.length; i++) ((TextView) screen.findViewById(fields[i])).setText(values[i]);
    }

    /**
     * Returns the error set on a field, or null when it has none.
     */
    static CharSequence error(Activity screen, int field) {
        return ((TextView) screen.findViewById(field)).getError();
    }

    @Test
    public void contactUs() throws Exception {
        launch(Home.class).findViewById(R.id.ic_contact).performClick();
        ContactUS contact = next(ContactUS.class);
        int[] fields = {R.id.C_Name, R.id.C_Email, R.id.C_Text};
        // An empty name, a mail with nothing after the @ and an empty message each get their own
        // error, and no dialog appears, so nothing was sent.
        fill(contact, fields, "", "ali@", "");
        contact.findViewById(R.id.C_Send).performClick();
        assertEquals("نام خود را وارد کنید", error(contact, R.id.C_Name));
        assertEquals("ایمیل خود را به درستی وارد کنید", error(contact, R.id.C_Email));
        assertEquals("پیام خود را وارد کنید", error(contact, R.id.C_Text));
        assertNull(ShadowDialog.getLatestDialog());
        fill(contact, fields, "علی", "ali@example.com", "برنامه عالی است");
        contact.findViewById(R.id.C_Send).performClick();
        // While the request runs, the send button shows a sending label. After the success dialog
        // the button gets its normal label back and all three fields are emptied.
        assertEquals("در حال ارسال پیام ...", text(contact, R.id.C_Send));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("پیام شما با موفقیت ارسال شد", dialogMessage());
        assertEquals("ارسال پیام", text(contact, R.id.C_Send));
        for (int field : fields) assertEquals("", text(contact, field));

        // A message sent just before leaving the form shows no dialog on the finished form.
        Dialog shown = ShadowDialog.getLatestDialog();
        fill(contact, fields, "علی", "ali@example.com", "خداحافظ");
        contact.findViewById(R.id.C_Send).performClick();
        contact.onBackPressed();
        waitFor(() -> text(contact, R.id.C_Send).equals("ارسال پیام"));
        assertEquals(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void profile() throws Exception {
        Splash.LoginHash = "";
        Home home = launch(Home.class);
        login(home);
        home.findViewById(R.id.ic_profile).performClick();
        Profile profile = next(Profile.class);
        waitFor(() -> text(profile, R.id.subject).equals("پروفایل کاربری"));
        assertEquals("علی رضایی", text(profile, R.id.C_Name));
        assertEquals("ali@example.com", text(profile, R.id.C_Email));
        assertEquals("09121234567", text(profile, R.id.C_Number));
        int[] fields = {R.id.C_Name, R.id.C_Email, R.id.C_Number, R.id.C_Password};
        // A two-letter name, an incomplete mail, a ten-digit number and a four-character password
        // are each refused with an error on their field.
        fill(profile, fields, "عل", "ali@", "0912123456", "1234");
        profile.findViewById(R.id.QSvInfo).performClick();
        for (int field : fields) assertTrue(error(profile, field) != null);
        fill(profile, fields, "علی رضایی", "ali@example.com", "09350000000", "secret456");
        // A failed save keeps the screen and the edits, and says so.
        Splash.MainURL = "http://127.0.0.1:1";
        profile.findViewById(R.id.QSvInfo).performClick();
        // MainURL is put back right after the click, so the failing save relies on the address
        // being read when the click is handled.
        Splash.MainURL = url;
        waitFor(() -> "مشکل در اتصال به سرور".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(profile.isFinishing());
        assertEquals("09350000000", text(profile, R.id.C_Number));
        profile.findViewById(R.id.QSvInfo).performClick();
        waitFor(profile::isFinishing);
        assertEquals("اطلاعات شما با موفقیت ذخیره شد", ShadowToast.getTextOfLatestToast());

        // Profile opened with a hash that no login in this test returned finishes on its own. The
        // hash is then cleared so later tests start logged out.
        Splash.LoginHash = "00000000000000000000000000000000";
        Profile unknown = launch(Profile.class);
        waitFor(unknown::isFinishing);
        Splash.LoginHash = "";
    }
}
