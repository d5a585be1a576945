/*
 * Drives a shared MediaPlayer from broadcast actions: album play, single-track play, pause, stop,
 * seek to a percentage and skip by ten seconds. It reports state back by broadcasting an Intent
 * with action "lanritec.app.mprevicer" that carries string extras. Playback state lives in static
 * fields of MusicNotificationService, such as PlayStatus, PlayPostID, PlayItemID, the title data
 * and handlerStatus, so every receiver instance and other component reads the same values. A new
 * track is loaded by AsyncMP3, which sets the stream URL and prepares asynchronously; once
 * prepared, playback starts and the once-a-second SendUpdateUI loop begins on the service's
 * handler. Each tick runs UpdateUiPlayer, which acts on PlayStatus and broadcasts seek bar, time
 * and status extras. Its completion listener rewinds, restarts or fetches the next track's details
 * with Volley and re-sends "lanritec.app.play" to this receiver.
 */
package lanritec.ir.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import lanritec.ir.AppSingleton;
import lanritec.ir.DataBase.DataBase;
import lanritec.ir.DataBase.DbContract;
import lanritec.ir.Home;
import lanritec.ir.Service.MusicNotificationService;
import lanritec.ir.SingleMusic;
import lanritec.ir.Splash;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicPlayerReceiver extends BroadcastReceiver{
    /**
     * Reassigned at the start of every onReceive. AsyncMP3, the listeners and the update loop all
     * act on whatever this holds when they run, not on the player that was current when they were
     * created.
     */
    public static MediaPlayer mPlayer;
    /**
     * Context from the latest onReceive, used for every sendBroadcast and for the DataBase and
     * Toast in the completion path.
     */
    private Context cnt;
    /**
     * A single status Intent is reused for every broadcast, so extras set earlier stay on it and
     * ride along on later sends unless they are overwritten.
     */
    private Intent IntentAction;
    /**
     * Built with the receiver instance. An AsyncTask can be executed only once, so each receiver
     * instance can load at most one track through it.
     */
    private AsyncMP3 Asyncmp3 = new AsyncMP3();
    /**
     * Captured from MusicNotificationService.handlerPlayer when the receiver is created;
     * SendUpdateUI is posted to and removed from this handler.
     */
    private final Handler hdlr = MusicNotificationService.handlerPlayer;
    /**
     * Playback position as a whole percent from 0 to 100, sent as the "UpdateSeekbar" extra.
     */
    private int SeekbarInt = 0;
    /**
     * Track duration in milliseconds from getDuration, cached for seeking and time formatting.
     */
    private int lengthOfAudio = 0;
    /**
     * Set by either error listener. Once it is true on this instance, the changeseek action no
     * longer seeks or restarts playback.
     */
    private boolean PlayerError = false;
    private DataBase db;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions are tested with separate if statements, so only the block whose string matches
        // runs; an unrecognised action only picks the player.
        cnt = context;
        IntentAction = new Intent("lanritec.app.mprevicer");
        final String action = intent.getAction();
        // Home's player is preferred; SingleMusic's is used only when Home's is null.
        mPlayer = Home.mediaPlayer;
        if (mPlayer == null) {
            mPlayer = SingleMusic.mediaPlayer;
        }
        if (action.equals("lanritec.app.play.album")) {
            //Play Album Music
            mPlayer.start();
            MusicNotificationService.PlayStatus = "play";
        //Update tab playlist
        IntentAction.putExtra("UpdatePlaylistPage", "true");
        IntentAction.putExtra("UpdateDownloadlist", "true");
        IntentAction.putExtra("PlayerNextPlay", "false");
        cnt.sendBroadcast(IntentAction);
        // The second broadcast resets the refresh flags to "false" on the reused intent, so later
        // status sends do not keep asking the pages to reload.
        IntentAction.putExtra("UpdatePlaylistPage", "false");
        IntentAction.putExtra("UpdateDownloadlist", "false");
        IntentAction.putExtra("PlayerNextPlay", "false");
        cnt.sendBroadcast(IntentAction);
        }
        if (action.equals("lanritec.app.play")) {
            //Play Single Music
            boolean equalsAfter;
            String newItemID;
            String currentItemID;
            // Starts as true when the requested post ID equals the one already loaded, meaning
            // playback can simply resume.
            equalsAfter = MusicNotificationService.PlayPostID.equals(intent.getExtras().getString("playPostID"));
            newItemID = Splash.PlayOnlineItemID;
            // A missing online item ID becomes "0", which at the check below means "compare by
            // post ID only".
            if (newItemID == null || newItemID.isEmpty()) {
                newItemID = "0";
            }
            currentItemID = MusicNotificationService.PlayItemID;
            // An empty current ID is replaced with "0" in the service field so that the
            // Integer.parseInt below does not fail on an empty string.
            if (currentItemID == null || currentItemID.isEmpty()) {
                MusicNotificationService.PlayItemID = "0";
            }

            // When an item ID above zero is set, the item-ID comparison overrides the post-ID
            // result. For example, current "5" and new "5" give true even if the post IDs differ,
            // while "5" against "7" gives false. Non-numeric IDs make parseInt throw
            // NumberFormatException.
            if (Integer.parseInt(newItemID) > 0) {
                if (Integer.parseInt(MusicNotificationService.PlayItemID) == Integer.parseInt(newItemID)) {
                    equalsAfter = true;
                } else {
                    equalsAfter = false;
                }
            }

            if (equalsAfter) {
                // Same track: resume from the current position without reloading.
                mPlayer.start();
            } else {
                // stop then reset returns the player to the Idle state, which setDataSource in
                // AsyncMP3 requires.
                mPlayer.stop();
                mPlayer.reset();
                if (mPlayer == null && (mPlayer = Home.mediaPlayer) == null) {
                    mPlayer = SingleMusic.mediaPlayer;
                }
                // Metadata is stored in the service statics before loading, so the update loop and
                // the notification can report the new track while it prepares.
                MusicNotificationService.PlayPostID = intent.getExtras().getString("playPostID");
                // Copied as is from Splash, so it may be null or empty; the next play request
                // normalises that to "0".
                MusicNotificationService.PlayItemID = Splash.PlayOnlineItemID;
                MusicNotificationService.PlayArtist = intent.getExtras().getString("PlayArtist");
                MusicNotificationService.PlayTrack = intent.getExtras().getString("PlayTrack");
                // The title is built as "Artist - Track", for example "A - B".
                MusicNotificationService.PlayTitle = MusicNotificationService.PlayArtist + " - " + MusicNotificationService.PlayTrack;
                MusicNotificationService.PlayType = intent.getExtras().getString("PlayType");
                MusicNotificationService.PlayImage = intent.getExtras().getString("PlayImage");
                // Loading runs off the main thread. Playback itself begins only in onPrepared, not
                // here.
                Asyncmp3.execute();

                //Update tab playlist
                IntentAction.putExtra("UpdatePlaylistPage", "true");
                IntentAction.putExtra("UpdateDownloadlist", "true");
                IntentAction.putExtra("PlayerNextPlay", "false");
                cnt.sendBroadcast(IntentAction);
                IntentAction.putExtra("UpdatePlaylistPage", "false");
                IntentAction.putExtra("UpdateDownloadlist", "false");
                IntentAction.putExtra("PlayerNextPlay", "false");
                cnt.sendBroadcast(IntentAction);
            }
            // Set in both branches. For a new track the player is not playing yet, so until it is
            // prepared the play branch of UpdateUiPlayer reports "change".
            MusicNotificationService.PlayStatus = "play";
        }
        if (action.equals("lanritec.app.pause")) {
            if (mPlayer != null) {
                // Only a playing player is paused; a pause request while already paused sends
                // nothing.
                if (mPlayer.isPlaying()) {
                    //Pause Music
                    MusicNotificationService.PlayStatus = "pause";
                    if (mPlayer.isPlaying()) {
                        mPlayer.pause();
                    }

                    //Update tab playlist
                    IntentAction.putExtra("UpdatePlaylistPage", "true");
                    IntentAction.putExtra("UpdateDownloadlist", "true");
                    IntentAction.putExtra("PlayerNextPlay", "false");
                    cnt.sendBroadcast(IntentAction);
                    IntentAction.putExtra("UpdatePlaylistPage", "false");
                    IntentAction.putExtra("UpdateDownloadlist", "false");
                    IntentAction.putExtra("PlayerNextPlay", "false");
                    cnt.sendBroadcast(IntentAction);
                }
            }
        }
        if (action.equals("lanritec.app.stop")) {
            //Stop Music
            StopMP();
        }
        // The "progress" extra is a percent string of the whole track.
        if (action.equals("lanritec.app.changeseek")) {
            //change Position in player
            String progress = intent.getExtras().getString("progress");
            // The player is paused before seeking and is started again afterwards, so a seek also
            // resumes a paused track.
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            }

            // Replaces any error listener set earlier, including the one from AsyncMP3. An error
            // raised later then marks PlayerError and sets the status to "error" instead of
            // stopping.
            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    PlayerError = true;
                    MusicNotificationService.PlayStatus = "error";
                    return false;
                }
            });

            if (!PlayerError) {
                lengthOfAudio = mPlayer.getDuration();
                // Multiplication happens before division in int. For example, a 200000 ms track at
                // progress "25" gives 200000*25/100 = 50000 ms. The product stays within int range
                // for durations up to about 21,474,836 ms.
                int SeekPosition = lengthOfAudio * Integer.parseInt(progress) / 100;
                mPlayer.seekTo(SeekPosition);
                mPlayer.start();
            }
        }
        if (action.equals("lanritec.app.secseek")) {
            //plus and minus position in player
            String ActionPlus = intent.getExtras().getString("action");
            if (ActionPlus.equals("next")) {
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                }
                // Jumps 10000 ms, which is ten seconds, forward from the current position and then
                // always resumes playback.
                mPlayer.seekTo(mPlayer.getCurrentPosition() + 10000);
                mPlayer.start();
            }
            if (ActionPlus.equals("prev")) {
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                }
                // Jumps ten seconds back. Near the start, this asks for a negative position.
                mPlayer.seekTo(mPlayer.getCurrentPosition() - 10000);
                mPlayer.start();
            }
        }
    }

    /**
     * Loads the stream URL from Splash.PlayOnlineMP3 into the player and prepares it without
     * blocking the caller.
     */
    public class AsyncMP3 extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {

        }
        @Override
        protected Void doInBackground(Void... urls) {
            try {
                String url2;
                // Only spaces are encoded, so "a b.mp3" becomes "a%20b.mp3"; other characters pass
                // through unchanged.
                url2 = Splash.PlayOnlineMP3.replace(" ","%20");
                mPlayer.setDataSource(url2);
                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // On prepare, playback starts. The update loop is started only when handlerStatus
                // is not "active", so a second prepared track does not add a second loop; removing
                // before posting leaves at most one pending tick.
                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        mPlayer.start();
                        if (!MusicNotificationService.handlerStatus.equals("active")) {
                            hdlr.removeCallbacks(SendUpdateUI);
                            hdlr.postDelayed(SendUpdateUI, 1000);
                            MusicNotificationService.handlerStatus = "active";
                        }
                    }
                });
                // A playback error stops and resets the player through StopMP. Returning false
                // means MediaPlayer also calls the completion listener, if one is set.
                mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        PlayerError = true;
                        StopMP();
                        return false;
                    }
                });
                // Returns at once; the prepared or error listener above runs later.
                mPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                StopMP();
            }
            return null;
        }
    }
    /**
     * This runs every 1000 ms on the service's handler. It stops posting itself once the status is
     * "null", "error" or "stop". Removing callbacks before postDelayed keeps a single pending tick.
     */
    private Runnable SendUpdateUI = new Runnable() {
        public void run() {
            // UpdateUiPlayer runs first, so this tick's status broadcast goes out before the loop
            // decides whether to post itself again.
            UpdateUiPlayer();
            if (MusicNotificationService.PlayStatus == null) {
                MusicNotificationService.PlayStatus = "null";
            }
            // Clearing handlerStatus lets the next onPrepared start a fresh loop.
            if (MusicNotificationService.PlayStatus.equals("null") || MusicNotificationService.PlayStatus.equals("error")) {
                IntentAction.putExtra("PlayerStatus", "null");
                IntentAction.putExtra("PlayerNextPlay", "false");
                cnt.sendBroadcast(IntentAction);
                hdlr.removeCallbacks(SendUpdateUI);
                MusicNotificationService.handlerStatus = "";
            } else if (MusicNotificationService.PlayStatus.equals("stop")) {
                // UpdateUiPlayer has reported the stop; the next prepared track starts a new loop.
                MusicNotificationService.handlerStatus = "";
            } else {
                // Any other status, including "pause", keeps the loop ticking, so a paused track
                // still reports its position every second.
                hdlr.removeCallbacks(SendUpdateUI);
                hdlr.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Checks PlayStatus against a fixed sequence of ifs. Earlier blocks can change PlayStatus, so
     * a later block may run in the same call. For example, "change" with a playing player becomes
     * "play" and the play block then broadcasts progress, while "change" with a stopped player
     * becomes "nochange" and the nochange block runs too.
     */
    private void UpdateUiPlayer() {
        if (MusicNotificationService.PlayStatus == null) {
            MusicNotificationService.PlayStatus = "null";
        }
        // A null status is treated as "null": the loop is cancelled and pages are told there is no
        // player.
        if (MusicNotificationService.PlayStatus.equals("null")) {
            hdlr.removeCallbacks(SendUpdateUI);
            IntentAction.putExtra("PlayerStatus", "null");
            IntentAction.putExtra("PlayerNextPlay", "false");
            cnt.sendBroadcast(IntentAction);
        }
        if (MusicNotificationService.PlayStatus.equals("change")) {
            //Reset Player
            IntentAction.putExtra("PlayerStatus", "change");
            IntentAction.putExtra("PlayerNextPlay", "false");
            cnt.sendBroadcast(IntentAction);
            if (mPlayer.isPlaying()) {
                MusicNotificationService.PlayStatus = "play";
            } else {
                MusicNotificationService.PlayStatus = "nochange";
            }
            IntentAction.putExtra("PlayerNextPlay", "false");
            cnt.sendBroadcast(IntentAction);
        }
        //Stop Music
        if (MusicNotificationService.PlayStatus.equals("stop")) {
            // Stop resets the player to Idle and cancels the loop before pages are told "stop".
            mPlayer.stop();
            mPlayer.reset();
            hdlr.removeCallbacks(SendUpdateUI);
            IntentAction.putExtra("PlayerNextPlay", "false");
            IntentAction.putExtra("PlayerStatus", "stop");
            cnt.sendBroadcast(IntentAction);
        }
        //Pause Music
        if (MusicNotificationService.PlayStatus.equals("pause")) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            }
            lengthOfAudio = mPlayer.getDuration();
            // Position is converted to a percent in float. For example, 30000 of 120000 ms gives
            // 0.25*100 = 25. With a zero duration, the float division gives NaN or Infinity, and
            // the int cast turns these into 0 or Integer.MAX_VALUE.
            SeekbarInt = (int) ((((float) mPlayer.getCurrentPosition() / lengthOfAudio) * 100));
            // Times are shown as zero-padded mm:ss; for example, 125000 ms becomes "02:05".
            // Minutes are taken mod 60, so hours drop out and 3725000 ms also shows "02:05".
            int seconds = (lengthOfAudio / 1000) % 60;
            int minutes = (lengthOfAudio / (1000 * 60)) % 60;
            String DurMin = ((minutes < 10) ? "0" : "") + minutes;
            String DurS = ((seconds < 10) ? "0" : "") + seconds;
            seconds = (mPlayer.getCurrentPosition() / 1000) % 60;
            minutes = (mPlayer.getCurrentPosition() / (1000 * 60)) % 60;
            String CurMin = ((minutes < 10) ? "0" : "") + minutes;
            String CurS = ((seconds < 10) ? "0" : "") + seconds;
            IntentAction.putExtra("UpdateSeekbar", "" + SeekbarInt);
            IntentAction.putExtra("PlayerPostID", "" + MusicNotificationService.PlayPostID);
            IntentAction.putExtra("PlayerTitle", MusicNotificationService.PlayTitle);
            IntentAction.putExtra("PlayerTime", CurMin + ":" + CurS + " / " + DurMin + ":" + DurS);
            IntentAction.putExtra("PlayerStatus", "pause");
            IntentAction.putExtra("PlayerTimeCurrent", CurMin + ":" + CurS);
            IntentAction.putExtra("PlayerTimeDuration", DurMin + ":" + DurS);
            IntentAction.putExtra("PlayerNextPlay", "false");
            cnt.sendBroadcast(IntentAction);

        }
        //Reload Page
        if (MusicNotificationService.PlayStatus.equals("nochange")) {
            // "nochange" asks pages to reload around the current post, then moves to "play" if the
            // player is running so that progress reports resume.
            IntentAction.putExtra("PlayerStatus", "nochange");
            IntentAction.putExtra("PlayerPostID", "" + MusicNotificationService.PlayPostID);
            IntentAction.putExtra("PlayerNextPlay", "false");
            cnt.sendBroadcast(IntentAction);
            if (mPlayer.isPlaying()) {
                MusicNotificationService.PlayStatus = "play";
            } else {
                MusicNotificationService.PlayStatus = "nochange";
            }
        }
        //Player Error
        if (MusicNotificationService.PlayStatus.equals("error")) {
            // An error only cancels the pending tick; the player is left as it is.
            hdlr.removeCallbacks(SendUpdateUI);
        }

        // "playnotify" resumes the player and falls straight into the play block below within the
        // same call.
        if (MusicNotificationService.PlayStatus.equals("playnotify")) {
            mPlayer.start();
            MusicNotificationService.PlayStatus = "play";
        }
        //Play Music
        if (MusicNotificationService.PlayStatus.equals("play")) {
            // Progress is reported only while audio is actually playing. Otherwise, for example
            // while a new track is still preparing, the else branch reports "change".
            if (mPlayer.isPlaying()) {
                lengthOfAudio = mPlayer.getDuration();
                SeekbarInt = (int) ((((float) mPlayer.getCurrentPosition() / lengthOfAudio) * 100));
                int seconds = (lengthOfAudio / 1000) % 60;
                int minutes = (lengthOfAudio / (1000 * 60)) % 60;
                String TimeDurationMin = ((minutes < 10) ? "0" : "") + minutes;
                String TimeDurationSec = ((seconds < 10) ? "0" : "") + seconds;
                seconds = (mPlayer.getCurrentPosition() / 1000) % 60;
                minutes = (mPlayer.getCurrentPosition() / (1000 * 60)) % 60;
                String TimeCurrentMin = ((minutes < 10) ? "0" : "") + minutes;
                String TimeCurrentSec = ((seconds < 10) ? "0" : "") + seconds;
                IntentAction.putExtra("UpdateSeekbar", "" + SeekbarInt);
                IntentAction.putExtra("PlayerStatus", "play");
                IntentAction.putExtra("PlayerPostID", "" + MusicNotificationService.PlayPostID);
                IntentAction.putExtra("PlayerTitle", MusicNotificationService.PlayTitle);
                IntentAction.putExtra("PlayerTime", TimeCurrentMin + ":" + TimeCurrentSec + " / " + TimeDurationMin + ":" + TimeDurationSec);
                IntentAction.putExtra("PlayerTimeCurrent", TimeCurrentMin + ":" + TimeCurrentSec);
                IntentAction.putExtra("PlayerTimeDuration", TimeDurationMin + ":" + TimeDurationSec);
                IntentAction.putExtra("PlayerItemID", Splash.PlayOnlineItemID);
                cnt.sendBroadcast(IntentAction);
                // Set again on every tick, each time replacing the previous listener, so the
                // listener that runs at completion is the one from the latest tick.
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        //Rewind, then play next music if enabled
                        if (Splash.RepeatStatus.equals("repeat")) {
                            // In "repeat" mode the track is rewound to zero and reported as paused
                            // at 00:00. The database option then decides whether the next list
                            // entry is loaded.
                            lengthOfAudio = mPlayer.getDuration();
                            SeekbarInt = 0;
                            mPlayer.seekTo(0);
                            int seconds = (lengthOfAudio / 1000) % 60;
                            int minutes = (lengthOfAudio / (1000 * 60)) % 60;
                            String TimeDurationMin = ((minutes < 10) ? "0" : "") + minutes;
                            String TimeDurationSec = ((seconds < 10) ? "0" : "") + seconds;
                            seconds = (mPlayer.getCurrentPosition() / 1000) % 60;
                            minutes = (mPlayer.getCurrentPosition() / (1000 * 60)) % 60;
                            String TimeCurrentMin = ((minutes < 10) ? "0" : "") + minutes;
                            String TimeCurrentSec = ((seconds < 10) ? "0" : "") + seconds;
                            IntentAction.putExtra("UpdateSeekbar", "" + SeekbarInt);
                            IntentAction.putExtra("PlayerPostID", "" + MusicNotificationService.PlayPostID);
                            IntentAction.putExtra("PlayerTitle", MusicNotificationService.PlayTitle);
                            IntentAction.putExtra("PlayerTime", TimeCurrentMin + ":" + TimeCurrentSec + " / " + TimeDurationMin + ":" + TimeDurationSec);
                            IntentAction.putExtra("PlayerStatus", "pause");
                            IntentAction.putExtra("PlayerTimeCurrent", TimeCurrentMin + ":" + TimeCurrentSec);
                            IntentAction.putExtra("PlayerTimeDuration", TimeDurationMin + ":" + TimeDurationSec);
                            IntentAction.putExtra("PlayerItemID", Splash.PlayOnlineItemID);
                            cnt.sendBroadcast(IntentAction);
                            MusicNotificationService.PlayStatus = "pause";
                            db = new DataBase(cnt);
                            // Auto-advance is skipped, and the play list is cleared, only when the
                            // stored AutoPlayNext value is non-empty and is not "yes"; an empty
                            // value or "yes" moves on to the next track.
                            if (!db.getInfo(DbContract.Options.AutoPlayNext).isEmpty() && db.getInfo(DbContract.Options.AutoPlayNext) != null && (!db.getInfo(DbContract.Options.AutoPlayNext).equals("yes"))) {
                                //Not Play Next Music
                                SingleMusic.ListPlayMusic.clear();
                            } else {
                                //Play Next Music
                                if (SingleMusic.ListPlayMusic.size() > 1) {
                                    // NextPrevStatus blocks overlapping next-track requests. It is
                                    // set to false before the request and back to true once the
                                    // reply or an error arrives.
                                    if (SingleMusic.NextPrevStatus) {
                                        //Next post in list
                                        if (SingleMusic.currentPlayMusic >= (SingleMusic.ListPlayMusic.size() - 1)) {
                                            SingleMusic.currentPlayMusic = 0;
                                        } else {
                                            SingleMusic.currentPlayMusic++;
                                        }
                                        // Pages are told which post comes next before its details
                                        // are fetched.
                                        IntentAction.putExtra("PlayerNextPlay", "true");
                                        IntentAction.putExtra("PostID", SingleMusic.ListPlayMusic.get(SingleMusic.currentPlayMusic));
                                        cnt.sendBroadcast(IntentAction);
                                        SingleMusic.NextPrevStatus = false;
                                        // Fetches the next post's details by POST from the
                                        // "music-details" endpoint.
                                        StringRequest strReq = new StringRequest(Request.Method.POST, Home.RequestURL("music-details"),
                                                new Response.Listener<String>() {
                                                    @Override
                                                    public void onResponse(String response) {
                                                        try {
                                                            JSONObject jObj = new JSONObject(response);
                                                            // The reply must contain Music128, ArtistEn, TrackEn
                                                            // and ImageThumb; any missing key throws
                                                            // JSONException and lands in the catch below.
                                                            Splash.PlayOnlineMP3 = jObj.getString("Music128");
                                                            // Resetting the item ID to "0" makes the play action
                                                            // compare tracks by post ID alone. The new post ID
                                                            // differs from the current one, so the track is
                                                            // reloaded.
                                                            Splash.PlayOnlineItemID = "0";
                                                            // The next track starts by sending the
                                                            // "lanritec.app.play" action back to this receiver
                                                            // with the new post's details.
                                                            Intent intent = new Intent(cnt, MusicPlayerReceiver.class);
                                                            intent.setAction("lanritec.app.play");
                                                            intent.putExtra("playPostID", SingleMusic.ListPlayMusic.get(SingleMusic.currentPlayMusic));
                                                            intent.putExtra("PlayArtist", jObj.getString("ArtistEn"));
                                                            intent.putExtra("PlayTrack", jObj.getString("TrackEn"));
                                                            intent.putExtra("PlayImage", jObj.getString("ImageThumb"));
                                                            intent.putExtra("PlayType", "music");
                                                            intent.putExtra("PlayFrom", "singlemusic");
                                                            intent.putExtra("PlayerNextPlay", "false");
                                                            cnt.sendBroadcast(intent);
                                                            // The flag is restored only after the play broadcast
                                                            // is sent, so the next completion can advance again.
                                                            SingleMusic.NextPrevStatus = true;
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                            // On a malformed reply the flag is restored so that
                                                            // a later completion can try again, a short error
                                                            // toast is shown, and the error is logged.
                                                            SingleMusic.NextPrevStatus = true;
                                                            Toast.makeText(cnt, "مشکل در پخش آهنگ بعدی پیش آمد، اینترنت خود را چک کنید", Toast.LENGTH_SHORT).show();
                                                            Log.e("Error Loaded page", e.toString());
                                                        }
                                                    }
                                                }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                // A network failure also restores the flag, shows
                                                // the same toast and logs the Volley error.
                                                SingleMusic.NextPrevStatus = true;
                                                Toast.makeText(cnt, "مشکل در پخش آهنگ بعدی پیش آمد، اینترنت خود را چک کنید", Toast.LENGTH_SHORT).show();
                                                Log.e("Error VolleyError", error.toString());
                                            }
                                        }){
                                            @Override
                                            protected Map<String, String> getParams() {
                                                // Posting parameters to post url
                                                Map<String, String> params = new HashMap<>();
                                                // Read when Volley builds the request body; by then
                                                // the index has already been advanced to the next
                                                // entry.
                                                params.put("post_id", SingleMusic.ListPlayMusic.get(SingleMusic.currentPlayMusic));
                                                params.put("show", "true");
                                                params.put("device_id", Splash.AndroidID);
                                                params.put("version", Splash.AppVersionCodeName);
                                                params.put("device", "android");
                                                return params;
                                            }
                                        };
                                        // Each attempt waits up to 15000 ms, with Volley's default
                                        // retry count and backoff multiplier.
                                        strReq.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                                        AppSingleton.getInstance().addToRequestQueue(strReq);
                                        // VolleyLog.DEBUG is a global switch, so this turns off
                                        // Volley debug logging for the whole app.
                                        VolleyLog.DEBUG = false;
                                    }
                                }
                            }
                        }
                        //Repeat Actual
                        if (Splash.RepeatStatus.equals("repeat_act")) {
                            // "repeat_act" restarts the same track from zero in place, without
                            // changing PlayStatus.
                            mPlayer.pause();
                            mPlayer.seekTo(0);
                            mPlayer.start();
                        }
                        //Update Playlist Tab
                        IntentAction.putExtra("UpdatePlaylistPage", "true");
                        IntentAction.putExtra("UpdateDownloadlist", "true");
                        IntentAction.putExtra("PlayerNextPlay", "false");
                        cnt.sendBroadcast(IntentAction);
                        IntentAction.putExtra("UpdatePlaylistPage", "false");
                        IntentAction.putExtra("UpdateDownloadlist", "false");
                        IntentAction.putExtra("PlayerNextPlay", "false");
                        cnt.sendBroadcast(IntentAction);
                    }
                });
            } else {
                // "play" is set but audio is not running, so pages get "change" together with the
                // current post ID.
                IntentAction.putExtra("PlayerStatus", "change");
                IntentAction.putExtra("PlayerPostID", "" + MusicNotificationService.PlayPostID);
                IntentAction.putExtra("PlayerNextPlay", "false");
                cnt.sendBroadcast(IntentAction);
            }
        }
    }
    /**
     * Ends with PlayStatus "stop" and empty post and item IDs, so the next play request for any
     * non-empty post ID counts as a new track. It resets the player to Idle, tells the pages to
     * refresh and cancels this instance's pending tick.
     */
    private void StopMP() {
        //Reset Player
        MusicNotificationService.PlayStatus = "change";
        //Stop Music
        MusicNotificationService.PlayStatus = "stop";
        //Reset Player Info
        MusicNotificationService.PlayPostID = "";
        MusicNotificationService.PlayItemID = "";
        // stop and reset leave the player in Idle, ready for a new setDataSource.
        mPlayer.stop();
        mPlayer.reset();

        //Update Playlist Tab
        IntentAction.putExtra("UpdatePlaylistPage", "true");
        IntentAction.putExtra("UpdateDownloadlist", "true");
        IntentAction.putExtra("PlayerNextPlay", "false");
        cnt.sendBroadcast(IntentAction);
        // The second send clears the refresh flags on the reused intent, as in the other refresh
        // pairs.
        IntentAction.putExtra("UpdatePlaylistPage", "false");
        IntentAction.putExtra("UpdateDownloadlist", "false");
        IntentAction.putExtra("PlayerNextPlay", "false");
        cnt.sendBroadcast(IntentAction);
        hdlr.removeCallbacks(SendUpdateUI);
    }
}
