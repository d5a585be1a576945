/*
 * Drives the app's music features through Robolectric the way a user reaches them, against the
 * HTTP server at url, with waitFor and text inherited from Backend. Every test starts from a fresh
 * Home once newProcess has reset the static playback state that SingleMusic,
 * MusicNotificationService, MusicPlayerReceiver and Splash share, because those statics outlive
 * any one screen. Playback is read through MusicPlayerReceiver.mPlayer, a shadowed MediaPlayer
 * that takes tone.mp3 to be 200 s long. Time moves forward by idling the paused main looper, so a
 * 200 s track ends in milliseconds of real time. The helpers open screens with string extras,
 * start the service the app asked for, and read back rows, dialogs, toasts, notification views and
 * download requests.
 */
package lanritec.ir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import lanritec.ir.DataBase.DataBase;
import lanritec.ir.Receiver.MusicPlayerReceiver;
import lanritec.ir.Service.MusicNotificationService;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The music jobs as a user reaches them: the music page, the player and its notification,
 * playlists, calls and downloads. Tests run in name order, so the album test, which meets
 * Splash.PlayOnlineMP3 as the process starts it, runs first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MusicTest.NewReceiverEachBroadcast.class, MusicTest.BroadcastSentAsItWas.class})
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MusicTest extends Backend {

    // Every started activity, started service, broadcast and granted permission is checked through
    // this application's shadow.
    private final Application app = RuntimeEnvironment.getApplication();
    // Kept so the phone-call test can read the permission request Home makes when it starts.
    private Home home;

    /**
     * Each test is a new process that starts, as a user does, at Home (which makes the player);
     * the host decodes tone.mp3 as 200 s.
     */
    @Before
    public void newProcess() {
        // These statics live longer than one test, so each is set back to the value a fresh
        // process would give it. Without this, a player, queue or post id left by an earlier test
        // would steer the next one.
        Home.mediaPlayer = null;
        MusicPlayerReceiver.mPlayer = null;
        SingleMusic.ListPlayMusic = new ArrayList<>();
        SingleMusic.currentPlayMusic = 0;
        // This is the four-letter string "null", not a null reference, because PlayStatus holds
        // text.
        MusicNotificationService.PlayStatus = "null";
        MusicNotificationService.PlayPostID = "";
        MusicNotificationService.PlayItemID = "";
        MusicNotificationService.handlerStatus = "";
        Splash.PlayOnlineItemID = "";
        // This is the starting mode. In it ic_repeat is the button that
        // repeatModesAtTheEndOfATrack presses to turn looping on.
        Splash.RepeatStatus = "repeat";
        // MediaInfo takes a duration of 200000 ms and a preparation delay of 100 ms. The player
        // therefore reports prepared only after the looper has moved at least 100 ms, which is why
        // playing() idles in 50 ms steps. It is registered before Home opens so that any player
        // made during startup already knows the source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url + "/media/tone.mp3"), new ShadowMediaPlayer.MediaInfo(200000, 100));
        home = open(Home.class);
    }

    // ---------- helpers ----------

    private <T extends Activity> T open(Class<T> screen, String... extras) {
        Intent intent = new Intent(app, screen);
        // Extras come as key and value pairs, so open(SingleMusic.class, "pid", "101") puts
        // pid=101. An odd count would throw ArrayIndexOutOfBoundsException on the missing value.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        // setup() runs create, start, postCreate, resume and visible, so views are laid out and
        // listeners are set before the test clicks anything.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private SingleMusic music(String pid) throws InterruptedException {
        // The page loads its post asynchronously. A non-empty Title is the sign that the load
        // finished and filled the views.
        SingleMusic page = open(SingleMusic.class, "pid", pid);
        waitFor(() -> text(page, R.id.Title).length() > 0);
        return page;
    }

    private static boolean shown(Activity a, int id) {
        // Only VISIBLE counts as shown. Both INVISIBLE and GONE give false.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void idleFor(long ms) {
        // With a paused looper this moves the clock forward and runs every message and timer due
        // in that span. This includes player progress updates and completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The row at a position of a list once it is laid out. */
    private static View row(Activity a, int list, int position) throws InterruptedException {
        RecyclerView rv = a.findViewById(list);
        // Each poll idles 20 ms so that adapter updates and the layout pass can run. Only then
        // does the RecyclerView bind a holder for the position.
        waitFor(() -> {
            idleFor(20);
            return rv.findViewHolderForAdapterPosition(position) != null;
        });
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int rows(Activity a, int list) {
        // This counts the adapter's items, not the rows laid out on screen, so it is right even
        // for rows scrolled out of view.
        return ((RecyclerView) a.findViewById(list)).getAdapter().getItemCount();
    }

    /** Follows the service the app started, as Android would. */
    private MusicNotificationService service() {
        // getNextStartedService takes the intent off the queue, so call this once for each start
        // the app made. Robolectric does not run started services by itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MusicNotificationService.class.getName(), started.getComponent().getClassName());
        // The service is built with the app's own intent and given onStartCommand with flags 0 and
        // startId 1. This is the first start Android would deliver.
        return Robolectric.buildService(MusicNotificationService.class, started).create().startCommand(0, 1).get();
    }

    /** Lets the player the app uses prepare the source it was given, until it plays. */
    private static MediaPlayer playing() throws InterruptedException {
        // The first wait lasts until the receiver has made the player and set an
        // OnPreparedListener on it, that is, until it has handed the player a source to prepare.
        waitFor(() -> MusicPlayerReceiver.mPlayer != null && shadowOf(MusicPlayerReceiver.mPlayer).getOnPreparedListener() != null);
        // The second wait idles in 50 ms steps. With the 100 ms preparation delay, tone.mp3 is
        // prepared after two steps, and playback begins once the app starts the player.
        waitFor(() -> {
            idleFor(50);
            return MusicPlayerReceiver.mPlayer.isPlaying();
        });
        return MusicPlayerReceiver.mPlayer;
    }

    private static void assertSource(String source, MediaPlayer mp) {
        // The expected value goes through DataSource.toDataSource so it matches the form in which
        // ShadowMediaPlayer stored the source.
        assertEquals(DataSource.toDataSource(source), shadowOf(mp).getDataSource());
    }

    /** The notification as the system draws it. */
    private View notification(MusicNotificationService svc) {
        // Applying the RemoteViews inflates real views. A click on one of them then sends the
        // PendingIntent the service attached to it.
        return shadowOf(svc).getLastForegroundNotification().contentView.apply(app, null);
    }

    private void store(String dlMusic, String autoPlayNext) {
        // Only the third field (download mode) and the seventh (auto play next) are set. store("",
        // "no") shows the 10-second buttons instead of next. store("in", "") makes a download row
        // go to DownloadManager instead of to another app.
        new DataBase(app).saveInfo("", "", dlMusic, "", "", "", autoPlayNext);
    }

    /** A POST to the stand-in, as another device would send it. */
    private static void post(String name, String... params) throws Exception {
        StringBuilder body = new StringBuilder();
        // The body is form-encoded as key=value pairs with each value URL-encoded. A trailing '&'
        // is left after the last pair.
        for (int i = 0; i < params.length; i += 2)
            body.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8")).append('&');
        HttpURLConnection c = (HttpURLConnection) new URL(url + "/" + name).openConnection();
        // Turning on output makes HttpURLConnection send a POST.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code sends the request and waits for it. Anything other than 200
        // fails the test before the app is asked about the result.
        assertEquals(200, c.getResponseCode());
        // Closing the input stream ends the exchange, so each of many calls in a row does not
        // leave a response unread.
        c.getInputStream().close();
    }

    private static Dialog dialog() throws InterruptedException {
        // The wait lasts until the latest dialog is both created and showing. A dialog that was
        // already dismissed does not end it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Android makes a new object of a manifest receiver for each broadcast; Robolectric keeps one. */
    @Implements(BroadcastReceiver.class)
    public static class NewReceiverEachBroadcast extends ShadowBroadcastReceiver {
        /**
         * Robolectric fills this with the receiver object the shadow stands behind, so its class
         * can be read.
         */
        @RealObject
        private BroadcastReceiver receiver;

        @Override
        public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
            // Only the app's own receivers get a fresh object, made through their no-argument
            // constructor. Every other receiver keeps Robolectric's usual delivery through super.
            // State an app receiver keeps in instance fields is therefore lost between broadcasts,
            // as on a device, and only statics such as MusicPlayerReceiver.mPlayer carry over.
            if (receiver.getClass().getName().startsWith("lanritec.ir.Receiver.")) {
                try {
                    receiver.getClass().getDeclaredConstructor().newInstance().onReceive(context, intent);
                } catch (ReflectiveOperationException e) {
                    // A receiver without an accessible no-argument constructor fails the test here
                    // instead of going quiet.
                    throw new AssertionError(e);
                }
            } else super.onReceive(context, intent, abort);
        }
    }

    /** Android copies a broadcast when it is sent; Robolectric delivers the sender's object, changed since. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class BroadcastSentAsItWas extends ShadowContextImpl {
        @Implementation
        @Override
        protected void sendBroadcast(Intent intent) {
            // The intent is copied at the moment of sending. Extras the sender changes afterwards
            // on the same Intent object then do not reach receivers that run later on the looper.
            super.sendBroadcast(new Intent(intent));
        }
    }

    private ShadowDownloadManager downloads() {
        // Shadowed so the tests can count and read the requests the app enqueued, without any
        // download running.
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    // ---------- jobs ----------

    @Test
    public void albumPlaysThePickedItemThenThePagePlayResumesIt() throws Exception {
        // Album post 108 is used here. With no item picked yet, the page's play button only shows
        // a toast asking the user to play one from the list below.
        SingleMusic page = music("108");
        page.findViewById(R.id.ic_play).performClick();
        assertEquals("از لیست پایین یکی از آهنگ ها را پلی کنید", ShadowToast.getTextOfLatestToast());

        // The CPlay button on the item at position 1 starts that item. service() then runs the
        // start the app asked for, so the receiver gets its play command.
        row(page, R.id.LoadDownloadList, 1).findViewById(R.id.CPlay).performClick();
        service();
        MediaPlayer mp = playing();
        assertSource(url + "/media/tone.mp3", mp);
        // PlayTrack holds the name of the album item that is playing. The other item tested later
        // is "Road".
        assertEquals("Beginning", MusicNotificationService.PlayTrack);
        // The page's pause and play act on the same player. The item resumes instead of asking for
        // a pick again.
        page.findViewById(R.id.ic_pause).performClick();
        waitFor(() -> !mp.isPlaying());
        page.findViewById(R.id.ic_play).performClick();
        waitFor(mp::isPlaying);
    }

    @Test
    public void musicPageShowsThePost() throws Exception {
        SingleMusic page = music("101");
        // The title, lyrics, like count and date come from post 101's data. The date is written in
        // Persian digits.
        assertEquals("آرمان راد - باران پاییزی", text(page, R.id.Title));
        assertTrue(text(page, R.id.lyrics).startsWith("باران می\u200cبارد روی شیشه"));
        assertEquals("25", text(page, R.id.LikeCount));
        // Only a lower bound is checked for the view count, not an exact value.
        assertTrue(Integer.parseInt(text(page, R.id.ViewCount)) > 410);
        assertEquals("۱۴۰۲/۰۸/۱۵", text(page, R.id.ViewDate));
        NetworkImageView cover = page.findViewById(R.id.Image);
        // NetworkImageView fetches the cover asynchronously. Idling lets the response arrive and
        // be set as the drawable.
        waitFor(() -> {
            idleFor(20);
            return cover.getDrawable() != null;
        });
        // Post 101 has six related posts and two download links. DontDownload stays hidden while
        // links exist.
        assertEquals(6, rows(page, R.id.LoadRelatedList));
        assertEquals(2, rows(page, R.id.LoadDownloadList));
        assertEquals("دانلود با کیفیت 320", ((TextView) row(page, R.id.LoadDownloadList, 0).findViewById(R.id.Title)).getText().toString());
        assertFalse(shown(page, R.id.DontDownload));

        // A post without lyrics shows a fixed text in their place.
        SingleMusic noLyrics = music("116");
        assertEquals("متن ترانه موجود نیست", text(noLyrics, R.id.lyrics));
        SingleMusic noDownload = music("111");
        // A post without links shows DontDownload and leaves the download list empty.
        assertTrue(shown(noDownload, R.id.DontDownload));
        assertEquals(0, rows(noDownload, R.id.LoadDownloadList));
    }

    @Test
    public void shareSendsThePostText() throws Exception {
        SingleMusic page = music("101");
        page.findViewById(R.id.ic_share).performClick();
        // The share button starts a chooser. The ACTION_SEND intent the user picks an app for sits
        // inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the title, a newline, and then url + "/music/" + the post id.
        assertEquals("آرمان راد - باران پاییزی\n" + url + "/music/101", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void bookmarkToggles() throws Exception {
        SingleMusic page = music("101");
        // Each click flips the bookmark row in the database for post 101 of type music and shows
        // the matching toast.
        page.findViewById(R.id.ic_bookmark).performClick();
        assertTrue(new DataBase(app).CheckBookMark("101", "music"));
        assertEquals("به لیست علاقه مندی ها اضافه شد", ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.ic_bookmark).performClick();
        assertFalse(new DataBase(app).CheckBookMark("101", "music"));
        assertEquals("از لیست علاقه مندی ها حذف شد", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void likeAndUnlikeFollowTheServer() throws Exception {
        SingleMusic page = music("110");
        // Post 110 starts with 21 likes. The page waits for the server's answer, so the count
        // reads 22 only once the like is recorded there, and ic_unlike takes the place of ic_like.
        page.findViewById(R.id.ic_like).performClick();
        waitFor(() -> text(page, R.id.LikeCount).equals("22"));
        assertTrue(shown(page, R.id.ic_unlike));
        assertTrue(new DataBase(app).CheckLike("110", "music"));
        // Unliking reverses both the server count (22 back to 21) and the local like record.
        page.findViewById(R.id.ic_unlike).performClick();
        waitFor(() -> text(page, R.id.LikeCount).equals("21"));
        assertTrue(shown(page, R.id.ic_like));
        assertFalse(new DataBase(app).CheckLike("110", "music"));
    }

    @Test
    public void refreshLoadsThePostAfterAFailedLoad() throws Exception {
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening on it.
        // Requests to that MainURL are then refused at once.
        try (ServerSocket closed = new ServerSocket(0)) {
            Splash.MainURL = "http://127.0.0.1:" + closed.getLocalPort();
        }
        // The page is opened directly, not through music(), because its Title never fills while
        // the load fails.
        SingleMusic page = open(SingleMusic.class, "pid", "101");
        waitFor(() -> shown(page, R.id.content_loading));
        // MainURL is restored before refresh, so the second load reaches the server and fills the
        // page.
        Splash.MainURL = url;
        page.findViewById(R.id.ic_refresh).performClick();
        waitFor(() -> text(page, R.id.Title).length() > 0);
        assertFalse(shown(page, R.id.content_loading));
    }

    @Test
    public void commentTabShowsTheFirstPageAndTheMoreLinkAbove50() throws Exception {
        // Tab index 2 is the comments tab, which loads the post's comments.
        SingleMusic page = music("101");
        ((TabLayout) page.findViewById(R.id.tab_layout)).getTabAt(2).select();
        waitFor(() -> rows(page, R.id.LoadCommentList) >= 3);
        assertEquals("Reza", ((TextView) row(page, R.id.LoadCommentList, 0).findViewById(R.id.Name)).getText().toString());
        assertEquals("علی رضایی", ((TextView) row(page, R.id.LoadCommentList, 2).findViewById(R.id.Name)).getText().toString());
        // With only the first few comments, the link to the full list stays hidden.
        assertFalse(shown(page, R.id.TxtMoreCm));

        // Fifty-one comments are posted to post 104, one more than the page shows.
        for (int i = 1; i <= 51; i++)
            post("send_comment", "post_id", "104", "type", "music", "comment", "نظر " + i, "user_name", "مهمان", "user_email", "guest@example.com", "parent", "0");
        SingleMusic busy = music("104");
        ((TabLayout) busy.findViewById(R.id.tab_layout)).getTabAt(2).select();
        waitFor(() -> shown(busy, R.id.TxtMoreCm));
        // The page lists 50 comments and shows TxtMoreCm. The link opens Comment with the post id
        // and type as extras.
        assertEquals(50, rows(busy, R.id.LoadCommentList));
        busy.findViewById(R.id.TxtMoreCm).performClick();
        Intent more = shadowOf(app).getNextStartedActivity();
        assertEquals(Comment.class.getName(), more.getComponent().getClassName());
        assertEquals("104", more.getStringExtra("postid"));
        assertEquals("music", more.getStringExtra("type"));
    }

    @Test
    public void commentsFollowThePostThatNextAndPrevLoad() throws Exception {
        SingleMusic page = music("101");
        // Playing builds the queue that prev and next move through.
        page.findViewById(R.id.ic_play).performClick();
        playing();
        ((TabLayout) page.findViewById(R.id.tab_layout)).getTabAt(2).select();
        waitFor(() -> rows(page, R.id.LoadCommentList) >= 3);
        // Prev moves to the last queued post, which has no comments. The list empties instead of
        // keeping post 101's comments.
        page.findViewById(R.id.ic_prev).performClick();
        waitFor(() -> text(page, R.id.Title).endsWith("پرواز"));
        assertEquals(0, rows(page, R.id.LoadCommentList));
        // Next returns to post 101, whose comments load again.
        page.findViewById(R.id.ic_next).performClick();
        waitFor(() -> rows(page, R.id.LoadCommentList) >= 3);
    }

    @Test
    public void commentAnswerAfterThePageClosedShowsNoDialog() throws Exception {
        // A saved login hash, name and email lets the comment go out without the name and email
        // sheet.
        new DataBase(app).saveHash("5f2b7c9e0d1a4b3c8e6f7a9b0c1d2e3f", "علی رضایی", "ali@example.com");
        SingleMusic page = music("103");
        ((EditText) page.findViewById(R.id.CommentTxt)).setText("زیباست");
        page.findViewById(R.id.SendCM).performClick();
        // The page finishes before the server answers.
        page.finish();
        // SendCM returning to its idle label shows the request has completed.
        waitFor(() -> text(page, R.id.SendCM).equals("ارسال نظر"));
        // No dialog is shown, because the answer arrived after the page had closed.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void commentAsksWhoIsCommentingFirstAndRefusesEmptyText() throws Exception {
        SingleMusic page = music("102");
        // An empty comment is refused with a toast before any sheet or request.
        page.findViewById(R.id.SendCM).performClick();
        assertEquals("نظر خود را بنویسید", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        ((EditText) page.findViewById(R.id.CommentTxt)).setText("آهنگ آرامی است");
        page.findViewById(R.id.SendCM).performClick();
        // With text but no saved identity, sending opens a bottom sheet that asks for a name and
        // an email.
        Dialog sheet = dialog();
        assertTrue(sheet instanceof BottomSheetDialog);
        ((EditText) sheet.findViewById(R.id.InfoName)).setText("سارا");
        ((EditText) sheet.findViewById(R.id.InfoEmail)).setText("sara@example.com");
        // Saving the sheet stores the identity and closes the sheet, but does not send the
        // comment.
        sheet.findViewById(R.id.SvCmInfo).performClick();
        assertFalse(sheet.isShowing());

        page.findViewById(R.id.SendCM).performClick();
        // The second send goes out directly. The wait makes sure the dialog read next is the
        // server's answer and not the closed sheet.
        waitFor(() -> ShadowDialog.getLatestDialog() != sheet);
        Dialog answer = dialog();
        assertEquals("دیدگاه شما ثبت شد", ((TextView) answer.findViewById(android.R.id.message)).getText().toString());
        // After a successful send the comment box is cleared.
        assertEquals("", text(page, R.id.CommentTxt));
    }

    @Test
    public void replyGoesUnderTheCommentAsTheLoggedInUser() throws Exception {
        new DataBase(app).saveHash("5f2b7c9e0d1a4b3c8e6f7a9b0c1d2e3f", "علی رضایی", "ali@example.com");
        SingleMusic page = music("101");
        ((TabLayout) page.findViewById(R.id.tab_layout)).getTabAt(2).select();
        // Reply on the comment at position 1 marks it as the parent. Replytxt names the comment
        // being answered.
        row(page, R.id.LoadCommentList, 1).findViewById(R.id.Reply).performClick();
        waitFor(() -> shown(page, R.id.Replytxt));
        assertEquals("پاسخ به نظر \"مریم\"", text(page, R.id.Replytxt));
        ((EditText) page.findViewById(R.id.CommentTxt)).setText("من هم موافقم");
        page.findViewById(R.id.SendCM).performClick();
        Dialog answer = dialog();
        // The answer text differs for a reply, and the reply label is hidden once the reply is
        // sent.
        assertEquals("پاسخ شما ثبت شد", ((TextView) answer.findViewById(android.R.id.message)).getText().toString());
        assertFalse(shown(page, R.id.Replytxt));
    }

    @Test
    public void playStreamsTheLastLinkAndThePageFollowsThePlayer() throws Exception {
        SingleMusic page = music("101");
        page.findViewById(R.id.ic_play).performClick();
        service();
        // Play on a single track streams the last download link, which here is tone.mp3.
        MediaPlayer mp = playing();
        assertSource(url + "/media/tone.mp3", mp);
        // the post, then the related single tracks: album 108 and video 109 stay out
        assertEquals(Arrays.asList("101", "102", "103", "104", "105"), SingleMusic.ListPlayMusic);
        // 50000 ms of a 200000 ms track shows 03:20 in total and 00:50 elapsed. Progress is 25,
        // that is 50 / 200 × 100, so the seek bar runs from 0 to 100.
        idleFor(50000);
        assertEquals("03:20", text(page, R.id.all_time));
        assertEquals("00:50", text(page, R.id.current_time));
        SeekBar bar = page.findViewById(R.id.seekbar);
        assertEquals(25, bar.getProgress());
        assertTrue(bar.isEnabled());
        assertTrue(shown(page, R.id.ic_pause));

        // While paused, a further 10 s of idling leaves the elapsed time at 00:50 and brings back
        // the play button.
        page.findViewById(R.id.ic_pause).performClick();
        waitFor(() -> !mp.isPlaying());
        idleFor(10000);
        assertEquals("00:50", text(page, R.id.current_time));
        assertTrue(shown(page, R.id.ic_play));
    }

    @Test
    public void seekBarAndTenSecondButtonsMoveThePlayer() throws Exception {
        // With auto play next turned off, the page shows the 10-second skip buttons in place of
        // next.
        store("", "no");
        SingleMusic page = music("101");
        assertTrue(shown(page, R.id.ic_next15sec));
        assertFalse(shown(page, R.id.ic_next));
        page.findViewById(R.id.ic_play).performClick();
        MediaPlayer mp = playing();
        idleFor(1000);
        SeekBar bar = page.findViewById(R.id.seekbar);
        // The seek bar's listener is called as a user drag to 25. 25 out of 100 on a 200 s track
        // seeks to 50000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 25, true);
        waitFor(() -> mp.getCurrentPosition() == 50000);
        // The ic_next15sec button moves forward 10000 ms, from 50000 to 60000. ic_prev15sec moves
        // back by the same amount.
        page.findViewById(R.id.ic_next15sec).performClick();
        waitFor(() -> mp.getCurrentPosition() == 60000);
        page.findViewById(R.id.ic_prev15sec).performClick();
        waitFor(() -> mp.getCurrentPosition() == 50000);
        // Seeking and skipping leave the player playing.
        assertTrue(mp.isPlaying());
    }

    @Test
    public void repeatModesAtTheEndOfATrack() throws Exception {
        store("", "no");
        SingleMusic page = music("101");
        page.findViewById(R.id.ic_play).performClick();
        MediaPlayer mp = playing();
        // Pressing ic_repeat turns looping on and swaps in ic_repeat_act.
        page.findViewById(R.id.ic_repeat).performClick();
        assertTrue(shown(page, R.id.ic_repeat_act));
        // 200500 ms passes the 200 s end by 500 ms. While looping, the track starts again and is
        // under 1000 ms in.
        idleFor(200500);
        assertTrue(mp.isPlaying());
        assertTrue(mp.getCurrentPosition() < 1000);

        // With looping off and auto play next turned off, the end stops the player with its
        // position back at 0.
        page.findViewById(R.id.ic_repeat_act).performClick();
        assertTrue(shown(page, R.id.ic_repeat));
        idleFor(200500);
        assertFalse(mp.isPlaying());
        assertEquals(0, mp.getCurrentPosition());
    }

    @Test
    public void volumeBarSetsTheMusicStream() throws Exception {
        SingleMusic page = music("101");
        SeekBar bar = page.findViewById(R.id.seekbarVolume);
        // The volume bar's listener is set only after the page has set the bar up, so the test
        // waits for it before touching the bar.
        waitFor(() -> shadowOf(bar).getOnSeekBarChangeListener() != null);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The bar's range is the music stream's own maximum. Setting progress 3 sets the stream
        // volume to 3.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
        bar.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void volumeWatchEndsWhenThePageCloses() {
        // A controller is kept so the page's later lifecycle steps can be driven.
        ActivityController<SingleMusic> page = Robolectric.buildActivity(SingleMusic.class, new Intent(app, SingleMusic.class).putExtra("pid", "101")).setup();
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // While open, the page watches Settings.System for volume changes with exactly one
        // observer. Destroying the page removes it.
        assertEquals(1, resolver.getContentObservers(Settings.System.CONTENT_URI).size());
        page.pause().stop().destroy();
        assertTrue(resolver.getContentObservers(Settings.System.CONTENT_URI).isEmpty());
    }

    @Test
    public void videoPostPlayOpensTheFirstVideoItHas() throws Exception {
        SingleMusic page = music("113");
        // On a video post, play starts VideoPlayer with the post's first video link instead of
        // using the music player.
        page.findViewById(R.id.ic_play).performClick();
        Intent video = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), video.getComponent().getClassName());
        assertEquals(url + "/media/clip.mp4", video.getStringExtra("video_url"));
    }

    @Test
    public void nextAndPrevOnThePageWrapAroundThePlayList() throws Exception {
        SingleMusic page = music("101");
        page.findViewById(R.id.ic_play).performClick();
        playing();
        // Prev from the first track wraps to the last queued post, 105. playing() then waits for
        // the new source to prepare.
        page.findViewById(R.id.ic_prev).performClick();
        waitFor(() -> text(page, R.id.Title).equals("آرمان راد - پرواز"));
        assertEquals("105", MusicNotificationService.PlayPostID);
        playing();
        // Next from the last track wraps back to the first, 101.
        page.findViewById(R.id.ic_next).performClick();
        waitFor(() -> text(page, R.id.Title).equals("آرمان راد - باران پاییزی"));
        assertEquals("101", MusicNotificationService.PlayPostID);
        playing();
    }

    @Test
    public void nextBeforeAnyPlayAsksToWait() throws Exception {
        SingleMusic page = music("101");
        // Until a play has loaded the queue, next only shows a toast asking the user to try again
        // in a moment.
        page.findViewById(R.id.ic_next).performClick();
        assertEquals("لطفا چند لحضه دیگر برای پخش آهنگ بعدی کلیک کنید / اطلاعات پخش پخش کامل بارگذاری نشده است", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pagePlayKeepsItsPlayListAfterAnotherPagePlayed() throws Exception {
        SingleMusic first = music("116");
        // Post 116 plays first, then post 104 from another page replaces the queue.
        first.findViewById(R.id.ic_play).performClick();
        playing();
        SingleMusic other = music("104");
        other.findViewById(R.id.ic_play).performClick();
        waitFor(() -> "104".equals(MusicNotificationService.PlayPostID));
        // Pressing play on the first page again must put its own post back in the queue instead of
        // using the queue the other page left.
        first.findViewById(R.id.ic_play).performClick();
        assertTrue(SingleMusic.ListPlayMusic.contains("116"));
    }

    @Test
    public void nextTrackThatFailsToLoadLeavesNextAndPrevWorking() throws Exception {
        SingleMusic page = music("101");
        SinglePlaylist list = open(SinglePlaylist.class, "plid", "1");
        waitFor(() -> rows(list, R.id.LoadContent) == 4);
        // Row 2 of playlist 1 is post 110, and the playlist becomes the queue.
        row(list, R.id.LoadContent, 2).findViewById(R.id.Play).performClick();
        playing();
        // MainURL points at a refused port, so loading the next track after the end fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            Splash.MainURL = "http://127.0.0.1:" + closed.getLocalPort();
        }
        idleFor(200500);
        // The failure shows a toast asking the user to check the internet connection.
        waitFor(() -> "مشکل در پخش آهنگ بعدی پیش آمد، اینترنت خود را چک کنید".equals(ShadowToast.getTextOfLatestToast()));
        Splash.MainURL = url;
        // With the server back, prev on the page still loads a track and updates its title, so the
        // failed next has not left the queue stuck.
        page.findViewById(R.id.ic_prev).performClick();
        waitFor(() -> text(page, R.id.Title).endsWith("نسیم"));
    }

    @Test
    public void stoppedPlayerIsLeftAloneUntilPlayedAgain() throws Exception {
        SingleMusic page = music("101");
        page.findViewById(R.id.ic_play).performClick();
        MusicNotificationService svc = service();
        playing();
        idleFor(1000);
        // Stop is pressed through the notification's PendingIntent.
        notification(svc).findViewById(R.id.n_stop).performClick();
        idleFor(1000);
        // Broadcasts from before the stop settled are cleared. Only the next 5 s are checked, and
        // no periodic update may be sent while stopped.
        shadowOf(app).clearBroadcastIntents();
        idleFor(5000);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        // Playing again starts fresh, and the elapsed time then counts up normally, to 00:50 after
        // 50 s.
        page.findViewById(R.id.ic_play).performClick();
        playing();
        idleFor(50000);
        assertEquals("00:50", text(page, R.id.current_time));
    }

    @Test
    public void notificationNextAndPrevPlayAndThePageFollows() throws Exception {
        SingleMusic page = music("101");
        page.findViewById(R.id.ic_play).performClick();
        MusicNotificationService svc = service();
        playing();
        idleFor(1000);
        // The notification shows next as well as prev.
        assertEquals(View.VISIBLE, notification(svc).findViewById(R.id.n_next).getVisibility());
        notification(svc).findViewById(R.id.n_prev).performClick();
        // The wait needs both the service's post id and the page title, so the page follows a
        // change made from the notification.
        waitFor(() -> "105".equals(MusicNotificationService.PlayPostID) && text(page, R.id.Title).equals("آرمان راد - پرواز"));
        playing();
        notification(svc).findViewById(R.id.n_next).performClick();
        waitFor(() -> "101".equals(MusicNotificationService.PlayPostID) && text(page, R.id.Title).equals("آرمان راد - باران پاییزی"));
        playing();
    }

    @Test
    public void nextTrackPlaysByItselfAtTheEnd() throws Exception {
        SingleMusic page = music("101");
        page.findViewById(R.id.ic_play).performClick();
        playing();
        // Idling 500 ms past the end moves on to post 102, the next in the queue, with auto play
        // next left at its stored default.
        idleFor(200500);
        waitFor(() -> "102".equals(MusicNotificationService.PlayPostID) && text(page, R.id.Title).equals("آرمان راد - شب بی ستاره"));
        playing();
    }

    @Test
    public void notificationShowsTheTrackAndItsButtonsActOnThePlayer() throws Exception {
        SingleMusic page = music("101");
        page.findViewById(R.id.ic_play).performClick();
        MusicNotificationService svc = service();
        MediaPlayer mp = playing();
        idleFor(1000);
        // The notification is redrawn once track info arrives. The wait lasts until the title is
        // filled before its parts are read.
        waitFor(() -> ((TextView) notification(svc).findViewById(R.id.Title)).getText().length() > 0);
        View n = notification(svc);
        assertEquals("Arman Rad", ((TextView) n.findViewById(R.id.Title)).getText().toString());
        assertEquals("Autumn Rain", ((TextView) n.findViewById(R.id.Track)).getText().toString());
        assertNotNull(((ImageView) n.findViewById(R.id.Img)).getDrawable());
        // While playing, the notification shows pause and hides play.
        assertEquals(View.VISIBLE, n.findViewById(R.id.n_pause).getVisibility());
        assertEquals(View.GONE, n.findViewById(R.id.n_play).getVisibility());

        n.findViewById(R.id.n_pause).performClick();
        waitFor(() -> !mp.isPlaying());
        assertEquals(View.VISIBLE, notification(svc).findViewById(R.id.n_play).getVisibility());
        notification(svc).findViewById(R.id.n_play).performClick();
        waitFor(mp::isPlaying);
        assertEquals(View.VISIBLE, notification(svc).findViewById(R.id.n_pause).getVisibility());
        // A pause from the page also reaches the notification, which shows play again after a
        // second of idling.
        page.findViewById(R.id.ic_pause).performClick();
        idleFor(1000);
        assertEquals(View.VISIBLE, notification(svc).findViewById(R.id.n_play).getVisibility());

        // Stop resets the player to IDLE and makes the service call stopSelf. The page then
        // disables the seek bar, shows 00:00 and the play button.
        notification(svc).findViewById(R.id.n_stop).performClick();
        waitFor(() -> shadowOf(mp).getState() == ShadowMediaPlayer.State.IDLE);
        assertTrue(shadowOf(svc).isStoppedBySelf());
        idleFor(1000);
        assertFalse(page.findViewById(R.id.seekbar).isEnabled());
        assertEquals("00:00", text(page, R.id.current_time));
        assertTrue(shown(page, R.id.ic_play));
    }

    @Test
    public void playlistRowPlaysAndThePlaylistBecomesThePlayList() throws Exception {
        SinglePlaylist list = open(SinglePlaylist.class, "plid", "1");
        // Playlist 1 has four tracks. The title is read after the rows load.
        waitFor(() -> rows(list, R.id.LoadContent) == 4);
        assertEquals("بهترین\u200cهای پاییز", text(list, R.id.Title));
        row(list, R.id.LoadContent, 2).findViewById(R.id.Play).performClick();
        service();
        MediaPlayer mp = playing();
        assertSource(url + "/media/tone.mp3", mp);
        assertEquals("110", MusicNotificationService.PlayPostID);
        // Playing row 2 makes the playlist's posts the queue, and the index points at the row that
        // was played.
        assertEquals(Arrays.asList("101", "102", "110", "114"), SingleMusic.ListPlayMusic);
        assertEquals(2, SingleMusic.currentPlayMusic);

        // Playing row 0 switches to post 101. Its row shows pause while row 2 goes back to play.
        row(list, R.id.LoadContent, 0).findViewById(R.id.Play).performClick();
        waitFor(() -> "101".equals(MusicNotificationService.PlayPostID));
        playing();
        waitFor(() -> {
            // row throws InterruptedException, which the wait's lambda cannot pass on, so it is
            // wrapped in an unchecked exception.
            try {
                return row(list, R.id.LoadContent, 2).findViewById(R.id.Play).getVisibility() == View.VISIBLE;
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals(View.VISIBLE, row(list, R.id.LoadContent, 0).findViewById(R.id.Pause).getVisibility());
    }

    @Test
    public void playlistRowFindsItsTrackInTheQueueThatPlays() throws Exception {
        SingleMusic page = music("101");
        page.findViewById(R.id.ic_play).performClick();
        playing();
        SinglePlaylist list = open(SinglePlaylist.class, "plid", "2");
        waitFor(() -> rows(list, R.id.LoadContent) == 4);
        row(list, R.id.LoadContent, 0).findViewById(R.id.Play).performClick();
        // Row 0 of playlist 2 is post 103, which is already at index 2 of the page's queue 101 to
        // 105. The queue stays as it is and only the index moves to 2.
        assertEquals(2, SingleMusic.currentPlayMusic);
        // a track outside the queue makes the playlist the queue; opening another playlist leaves it
        row(list, R.id.LoadContent, 1).findViewById(R.id.Play).performClick();
        SinglePlaylist other = open(SinglePlaylist.class, "plid", "1");
        waitFor(() -> rows(other, R.id.LoadContent) == 4);
        assertEquals(Arrays.asList("103", "115", "116", "105"), SingleMusic.ListPlayMusic);
    }

    @Test
    public void ringingOrOffHookCallPausesThePlayer() throws Exception {
        // Home asked for READ_PHONE_STATE on startup. The grant is given here so the app can hear
        // call states.
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, shadowOf(home).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SingleMusic page = music("101");
        page.findViewById(R.id.ic_play).performClick();
        MediaPlayer mp = playing();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "09121234567");
        // A ringing broadcast, sent with the permission the app needs to receive it, pauses
        // playback.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING), Manifest.permission.READ_PHONE_STATE);
        waitFor(() -> !mp.isPlaying());

        // Playback is resumed so that the off-hook state has something to pause.
        page.findViewById(R.id.ic_play).performClick();
        waitFor(mp::isPlaying);
        // Android tells the listener of an answered call with "" as the number (Robolectric with null)
        shadowOf(phone).getListener().onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "");
        waitFor(() -> !mp.isPlaying());
    }

    @Test
    @Config(shadows = LegacyStorageRequest.class)
    public void downloadRowGoesToAnotherAppOrToDownloadManager() throws Exception {
        SingleMusic page = music("101");
        // With the download mode blank, a download row hands the link to another app through
        // ACTION_VIEW.
        row(page, R.id.LoadDownloadList, 1).performClick();
        Intent out = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(url + "/media/tone.mp3", out.getDataString());

        // With mode "in" and no storage permission, the row shows a toast saying storage access
        // was not given and enqueues nothing.
        store("in", "");
        SingleMusic noPermission = music("101");
        row(noPermission, R.id.LoadDownloadList, 1).performClick();
        assertEquals("به ما دسترسی به کارت حافظه را ندادید تا بتوانیم فایل را دانلود کنیم", ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads().getRequestCount());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SingleMusic granted = music("101");
        // With the permission granted, the file is enqueued under Nex1Music/Music, keeps its file
        // name and has an audio/mp3 type.
        row(granted, R.id.LoadDownloadList, 1).performClick();
        assertEquals(1, downloads().getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(0));
        assertEquals(url + "/media/tone.mp3", request.getUri().toString());
        assertTrue(request.getDestination().getPath().endsWith("/Nex1Music/Music/tone.mp3"));
        assertEquals("audio/mp3", request.getMimeType());

        // Movie 206's second download row opens the site page for that post, not the file.
        SingleMovie movie = open(SingleMovie.class, "pid", "206");
        waitFor(() -> rows(movie, R.id.LoadDownloadList) == 2);
        row(movie, R.id.LoadDownloadList, 1).performClick();
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(url + "/?doc=206", web.getDataString());
    }

    // ---------- rules the jobs rest on ----------

    @Test
    public void playResumesTheSameItemOrPostAndLoadsAnyOther() throws Exception {
        SingleMusic album = music("108");
        View first = row(album, R.id.LoadDownloadList, 1);
        // 5 s into the item it is paused, so a resume can be told apart from a new load.
        first.findViewById(R.id.CPlay).performClick();
        MediaPlayer mp = playing();
        idleFor(5000);
        album.findViewById(R.id.ic_pause).performClick();
        waitFor(() -> !mp.isPlaying());
        // the same item resumes where it was
        row(album, R.id.LoadDownloadList, 1).findViewById(R.id.CPlay).performClick();
        waitFor(mp::isPlaying);
        assertTrue(mp.getCurrentPosition() >= 5000);
        // another item of the same post loads anew
        row(album, R.id.LoadDownloadList, 2).findViewById(R.id.CPlay).performClick();
        waitFor(() -> !mp.isPlaying());
        assertEquals(0, playing().getCurrentPosition() / 1000);
        assertEquals("Road", MusicNotificationService.PlayTrack);

        // a single track: another post loads, the same post resumes
        SingleMusic single = music("101");
        // A single-track post is another post, so it loads anew. Play on that same post after a
        // pause resumes it.
        single.findViewById(R.id.ic_play).performClick();
        waitFor(() -> "101".equals(MusicNotificationService.PlayPostID));
        playing();
        idleFor(5000);
        single.findViewById(R.id.ic_pause).performClick();
        waitFor(() -> !mp.isPlaying());
        single.findViewById(R.id.ic_play).performClick();
        waitFor(mp::isPlaying);
        assertTrue(mp.getCurrentPosition() >= 5000);
    }

    @Test
    @Config(shadows = LegacyStorageRequest.class)
    public void downloadFolderAndTypeFollowTheExtension() throws Exception {
        // Mode "in" and the granted permission send downloads to DownloadManager.
        store("in", "");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SingleMusic album = music("108");
        // Row 5 of album post 108 is a zip file. Row 0 of video post 109 is an mp4.
        row(album, R.id.LoadDownloadList, 5).performClick();
        SingleMusic video = music("109");
        row(video, R.id.LoadDownloadList, 0).performClick();
        // Requests keep their enqueue order. The zip goes to Nex1Music/Album as application/zip,
        // and the mp4 to Nex1Music/Video as video/mp4.
        ShadowDownloadManager.ShadowRequest zip = shadowOf(downloads().getRequest(0));
        assertTrue(zip.getDestination().getPath().endsWith("/Nex1Music/Album/album.zip"));
        assertEquals("application/zip", zip.getMimeType());
        ShadowDownloadManager.ShadowRequest mp4 = shadowOf(downloads().getRequest(1));
        assertTrue(mp4.getDestination().getPath().endsWith("/Nex1Music/Video/clip.mp4"));
        assertEquals("video/mp4", mp4.getMimeType());
    }
}
