/*
 * Runs a foreground service that shows a custom music-control notification and turns its button
 * taps into player broadcasts. onCreate creates the channel, then builds and posts the
 * notification, then registers ActionReceiver for the five button actions and BCRevicePlay for
 * player-status updates. Next and previous move SingleMusic.currentPlayMusic and call LoadCNTPlay,
 * which fetches the track and broadcasts both a play request and a status refresh. Every change
 * edits NormalView in place and reposts the single notification; the static Play fields are read
 * here but assigned nowhere in this class.
 */
package lanritec.ir.Service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import lanritec.ir.AppSingleton;
import lanritec.ir.DataBase.DataBase;
import lanritec.ir.DataBase.DbContract;
import lanritec.ir.Home;
import lanritec.ir.R;
import lanritec.ir.Receiver.MusicPlayerReceiver;
import lanritec.ir.SingleMusic;
import lanritec.ir.Splash;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicNotificationService extends Service {

    // notification button actions
    private static final String ACTION_PLAY = "lanritec.ir.music.controller.play";
    /**
     * These five actions appear both on the notification's PendingIntents and in the filter
     * registered in onCreate; a string changed in only one place leaves that button without a
     * handler.
     */
    private static final String ACTION_PAUSE = "lanritec.ir.music.controller.pause";
    private static final String ACTION_STOP = "lanritec.ir.music.controller.stop";
    private static final String ACTION_next = "lanritec.ir.music.controller.next";
    private static final String ACTION_prev = "lanritec.ir.music.controller.prev";

    /**
     * Application context, set first in onCreate because initNotification and every PendingIntent
     * use it.
     */
    private Context context;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder Builder;
    private Notification notification;
    /**
     * The only custom layout in the notification; receivers edit its views in place and then call
     * startForeground again so the change becomes visible.
     */
    private RemoteViews NormalView;

    /**
     * Cover URL last handed to the download task; it starts empty, so the first status broadcast
     * always starts a fetch.
     */
    private String LocImage = "";
    /**
     * True only when the latest status broadcast resolved to play or pause; it decides whether a
     * finished cover download reposts the notification.
     */
    private boolean ShowNotify = true;


    /**
     * On API 26 and above, registers channel MusicNotify at low importance, the id the builder in
     * initNotification uses; older versions have no channels, so nothing is done.
     */
    public void CreateNotifyMusicChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = "Personal Notify";
            String description = "Create Personal Notify";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("MusicNotify", name, importance);
            mChannel.setDescription(description);
            // Register the channel with the system
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);
        }
    }


    /**
     * START_STICKY asks the system to recreate the service after killing it; the start intent is
     * not read.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Order matters: the context and the channel must exist before initNotification builds and
        // posts a notification on that channel.
        context = this.getApplicationContext();
        CreateNotifyMusicChannels();

        initNotification();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PLAY);
        filter.addAction(ACTION_PAUSE);
        filter.addAction(ACTION_STOP);
        filter.addAction(ACTION_next);
        filter.addAction(ACTION_prev);
        // Registered as not exported, so broadcasts from other apps cannot trigger these controls.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        ContextCompat.registerReceiver(this, BCRevicePlay, new IntentFilter("lanritec.app.mprevicer"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // The listener is kept in a field because onDestroy must pass this same instance to listen
        // with LISTEN_NONE to stop its callbacks.
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);
            }
        };
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }


    private ActionReceiver receiver = new ActionReceiver();
    private PhoneStateListener phoneStateListener;


    private void initNotification() {

        // The five PendingIntents carry different actions, so they stay distinct even when
        // currentTimeMillis gives them the same request code; a mutability flag is required on API
        // 31 and above.
        PendingIntent pendPlay = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(),
                new Intent(ACTION_PLAY).setPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        PendingIntent pendPause = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(),
                new Intent(ACTION_PAUSE).setPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        PendingIntent pendStop = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(),
                new Intent(ACTION_STOP).setPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        PendingIntent pendNext = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(),
                new Intent(ACTION_next).setPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        PendingIntent pendPrev = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(),
                new Intent(ACTION_prev).setPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        // Ongoing and silent; setOnlyAlertOnce keeps the many reposts caused by button and status
        // changes from alerting again.
        Builder = new NotificationCompat.Builder(context, "MusicNotify");
        Builder.setSmallIcon(R.drawable.ic_notify);
        Builder.setTicker(context.getString(R.string.app_name));
        Builder.setWhen(System.currentTimeMillis());
        Builder.setSound(null);
        Builder.setOngoing(true);
        NormalView = new RemoteViews(context.getPackageName(), R.layout.music_player_notification);
        Builder.setCustomContentView(NormalView);
        Builder.setOnlyAlertOnce(true);


        // Binds the Pend events with Button onClick
        NormalView.setOnClickPendingIntent(R.id.n_play, pendPlay);
        NormalView.setOnClickPendingIntent(R.id.n_pause, pendPause);
        NormalView.setOnClickPendingIntent(R.id.n_stop, pendStop);
        NormalView.setOnClickPendingIntent(R.id.n_next, pendNext);
        NormalView.setOnClickPendingIntent(R.id.n_prev, pendPrev);

        // Built once; every later startForeground reuses this object and id 7566, so each call
        // replaces the notification instead of adding another.
        notification = Builder.build();

        //Start the Notification/ service in Foreground
        startForeground(7566, notification);


    }

    /**
     * Maps notification taps to player commands: play, pause and stop forward a broadcast to
     * MusicPlayerReceiver, while next and previous move the shared playlist index and fetch that
     * track.
     */
    class ActionReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                switch (action) {
                    case ACTION_PLAY:

                        // Resumes by the static PlayPostID, then swaps the buttons to pause and
                        // reposts so the swap shows.
                        Intent in = new Intent(context, MusicPlayerReceiver.class);
                        in.setAction("lanritec.app.play");
                        in.putExtra("playPostID", PlayPostID);
                        sendBroadcast(in);


                        NormalView.setViewVisibility(R.id.n_play, View.GONE);
                        NormalView.setViewVisibility(R.id.n_pause, View.VISIBLE);

                        startForeground(7566, notification);

                        break;
                    case ACTION_PAUSE:

                        NormalView.setViewVisibility(R.id.n_play, View.VISIBLE);
                        NormalView.setViewVisibility(R.id.n_pause, View.GONE);

                        startForeground(7566, notification);


                        Intent inPause = new Intent(context, MusicPlayerReceiver.class);
                        inPause.setAction("lanritec.app.pause");
                        sendBroadcast(inPause);

                        break;
                    case ACTION_STOP:


                        // The stop request goes out before stopSelf, whose onDestroy then
                        // unregisters both receivers and the call listener.
                        Intent inStop = new Intent(context, MusicPlayerReceiver.class);
                        inStop.setAction("lanritec.app.stop");
                        sendBroadcast(inStop);

                        stopSelf();


                        break;

                    case ACTION_next:

                        // Wraps forward: with three tracks and index 2, 2 >= 2 resets it to 0;
                        // otherwise it adds one. Button states are refreshed later by the
                        // broadcast LoadCNTPlay sends.
                        if (SingleMusic.currentPlayMusic >= SingleMusic.ListPlayMusic.size() - 1) {
                            SingleMusic.currentPlayMusic = 0;
                        } else {
                            SingleMusic.currentPlayMusic = SingleMusic.currentPlayMusic + 1;
                        }
                        LoadCNTPlay();


                        break;

                    case ACTION_prev:

                        // Wraps backward: with three tracks, index 0 becomes 2 and any other index
                        // drops by one.
                        if (SingleMusic.currentPlayMusic <= 0) {
                            SingleMusic.currentPlayMusic = SingleMusic.ListPlayMusic.size() - 1;
                        } else {
                            SingleMusic.currentPlayMusic = SingleMusic.currentPlayMusic - 1;
                        }
                        LoadCNTPlay();

                        break;

                }
            }
        }

    }


    /**
     * Downloads the cover image on a background thread, then sets the image and texts on the main
     * thread and reposts while the notification is shown.
     */
    public class NotificationImageAsyncTask extends AsyncTask<String, Void, Bitmap> {


        /**
         * Reads params[0] as a bitmap; any IOException, including a malformed URL, is logged and
         * yields null, which onPostExecute still places in the image view.
         */
        @Override
        protected Bitmap doInBackground(String... params) {

            Bitmap bitmap = null;
            URL url;
            InputStream inputStream;
            BufferedInputStream bufferedInputStream;
            try {

                url = new URL(params[0]);

                URLConnection connection = url.openConnection();
                connection.connect();
                inputStream = connection.getInputStream();
                bufferedInputStream = new BufferedInputStream(inputStream);
                bitmap = BitmapFactory.decodeStream(bufferedInputStream);
                bufferedInputStream.close();
                inputStream.close();

            } catch (IOException e) {
                Log.e("Bit Error", "Error getting bitmap", e);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the main thread and reads PlayArtist and PlayTrack at completion, so the
            // texts reflect those statics then, not when the download began.
            NormalView.setImageViewBitmap(R.id.Img, bitmap);
            NormalView.setTextViewText(R.id.Title, PlayArtist);
            NormalView.setTextViewText(R.id.Track, PlayTrack);
            // A notification removed meanwhile by a status other than play or pause stays removed.
            if (ShowNotify)
                startForeground(7566, notification);
        }
    }

    private DataBase db;


    /**
     * Refreshes the notification for the status in the PlayerStatus extra: play or pause updates
     * the buttons and keeps the notification, an empty status after play or pause counts as pause,
     * and any other value takes it out of the foreground.
     */
    private BroadcastReceiver BCRevicePlay = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // update notification controls for the player state


            String PlayerStatus = intent.getStringExtra("PlayerStatus");
            if (PlayerStatus == null) {
                PlayerStatus = "";
            }



            // Reset first; only the play and pause branches below set it back to true, and the end
            // of this method removes the notification while it stays false.
            ShowNotify = false;

            if (!PlayerStatus.isEmpty()) {
                LastStatus = PlayerStatus;
            }

            // For example, after a play status, a broadcast without PlayerStatus, such as the one
            // LoadCNTPlay sends, leaves LastStatus as play and is handled as pause, so the play
            // button shows.
            if (PlayerStatus.isEmpty() && (LastStatus.equals("play") || LastStatus.equals("pause"))) {
                PlayerStatus = "pause";
            }



            db = new DataBase(getApplicationContext());
            // Next and previous appear only when AutoPlayNext is unset, empty or yes and the
            // playlist holds more than one track; the value no, or a single track, hides both.
            if (db.getInfo(DbContract.Options.AutoPlayNext) == null || db.getInfo(DbContract.Options.AutoPlayNext).isEmpty() || db.getInfo(DbContract.Options.AutoPlayNext).equals("yes")) {

                if (SingleMusic.ListPlayMusic.size() > 1) {
                    NormalView.setViewVisibility(R.id.n_next, View.VISIBLE);
                    NormalView.setViewVisibility(R.id.n_prev, View.VISIBLE);
                } else {
                    NormalView.setViewVisibility(R.id.n_next, View.GONE);
                    NormalView.setViewVisibility(R.id.n_prev, View.GONE);
                }
            } else {
                NormalView.setViewVisibility(R.id.n_next, View.GONE);
                NormalView.setViewVisibility(R.id.n_prev, View.GONE);
            }

            if (PlayerStatus.equals("play")) {

                NormalView.setViewVisibility(R.id.n_play, View.GONE);
                NormalView.setViewVisibility(R.id.n_pause, View.VISIBLE);
                startForeground(7566, notification);

                ShowNotify = true;

            }

            if (PlayerStatus.equals("pause")) {
                NormalView.setViewVisibility(R.id.n_play, View.VISIBLE);
                NormalView.setViewVisibility(R.id.n_pause, View.GONE);
                startForeground(7566, notification);

                ShowNotify = true;
            }


            // LocImage is updated at once, so later broadcasts for the same cover start no second
            // download; the task runs even when the notification is about to be removed, and then
            // it does not repost.
            if (LocImage.isEmpty() || !LocImage.equals(PlayImage)) {
                new MusicNotificationService.NotificationImageAsyncTask().execute(PlayImage);
                LocImage = PlayImage;
            }

            // stopForeground(true) removes the notification but leaves the service running, so a
            // later play or pause status can bring it back.
            if (!ShowNotify) {
                stopForeground(true);
            }

        }
    };
    /**
     * Starts empty, so an empty status before any real one is not turned into pause and instead
     * removes the notification.
     */
    private String LastStatus = "";


    /**
     * Loads details for the track at SingleMusic.currentPlayMusic with a POST to music-details, so
     * callers set the index first. On success it stores Music128 in Splash.PlayOnlineMP3, sends a
     * play broadcast with the track's details to MusicPlayerReceiver, then sends the refresh
     * BCRevicePlay listens for, and sets SingleMusic.NextPrevStatus.
     */
    private void LoadCNTPlay() {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Home.RequestURL("music-details"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // A missing key throws JSONException midway: if Music128 was read but
                            // a later key is missing, PlayOnlineMP3 has already changed, no play
                            // broadcast is sent, and only a toast appears.
                            JSONObject jsnObj = new JSONObject(response);

                            Splash.PlayOnlineMP3 = jsnObj.getString("Music128");
                            Splash.PlayOnlineItemID = "0";

                            Intent intent = new Intent(getApplicationContext(), MusicPlayerReceiver.class);
                            intent.setAction("lanritec.app.play");

                            // The index is read when the response arrives, not when the request
                            // was made.
                            intent.putExtra("playPostID", SingleMusic.ListPlayMusic.get(SingleMusic.currentPlayMusic));
                            intent.putExtra("PlayArtist", jsnObj.getString("ArtistEn"));
                            intent.putExtra("PlayTrack", jsnObj.getString("TrackEn"));
                            intent.putExtra("PlayImage", jsnObj.getString("ImageThumb"));
                            intent.putExtra("PlayType", "music");
                            intent.putExtra("PlayFrom", "singlemusic");
                            intent.putExtra("PlayerNextPlay", "false");
                            getApplicationContext().sendBroadcast(intent);


                            // This broadcast carries no PlayerStatus, so BCRevicePlay treats it as
                            // empty: it refreshes next and previous, shows a prior play or pause
                            // as pause, and fetches the cover if PlayImage changed.
                            Intent intentN = new Intent("lanritec.app.mprevicer");
                            intentN.setPackage(getApplicationContext().getPackageName());
                            intentN.putExtra("PlayerNextPlay", "true");
                            intentN.putExtra("PostID",SingleMusic.ListPlayMusic.get(SingleMusic.currentPlayMusic));
                            getApplicationContext().sendBroadcast(intentN);


                            SingleMusic.NextPrevStatus = true;

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "مشکل در پخش آهنگ بعدی پیش آمد، اینترنت خود را چک کنید", Toast.LENGTH_SHORT).show();
                            Log.e("Error Loaded page", String.valueOf(e));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyerror) {
                // Network failures and timeouts only log and show a toast; nothing is broadcast.
                Toast.makeText(getApplicationContext(), "مشکل در پخش آهنگ بعدی پیش آمد، اینترنت خود را چک کنید", Toast.LENGTH_SHORT).show();
                Log.e("Error VolleyError", String.valueOf(volleyerror));
            }
        }) {
            // Volley calls this when it builds the request body, so post_id reflects the index at
            // that moment.
            @Override
            protected Map<String, String> getParams() {

                // Posting parameters
                Map<String, String> params = new HashMap<>();

                params.put("post_id", SingleMusic.ListPlayMusic.get(SingleMusic.currentPlayMusic));
                params.put("show", "true");
                params.put("device_id", Splash.AndroidID);
                params.put("version", Splash.AppVersionCodeName);
                params.put("device", "android");


                return params;
            }
        };
        // Allows 15 seconds per attempt, with Volley's default retry count and backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppSingleton.getInstance().addToRequestQueue(stringRequest);
        // DEBUG is a static switch, so this turns Volley's debug logging off for every request in
        // the process.
        VolleyLog.DEBUG = false;

    }


    @Override
    public void onDestroy() {
        // Undoes what onCreate set up: both receivers and the call listener; these calls assume
        // onCreate registered them.
        super.onDestroy();
        if (receiver != null)
            unregisterReceiver(receiver);

        if (BCRevicePlay != null) {
            unregisterReceiver(BCRevicePlay);
        }
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

    }


    /**
     * Returning null means the service cannot be bound; it works only as a started service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Created during class initialization with no explicit Looper, so it binds to the looper of
     * the thread that initializes the class, which must have one.
     */
    public static Handler handlerPlayer = new Handler();


    /**
     * Holds the text null, not a Java null, until assigned.
     */
    public static String PlayStatus = "null";

    // play music vars
    public static String PlayType = "";
    /**
     * PlayPostID, PlayArtist, PlayTrack and PlayImage are read by the receivers and the cover task
     * above; no code in this class assigns them.
     */
    public static String PlayPostID = "";
    public static String PlayTitle = "";
    public static String PlayArtist = "";
    public static String PlayItemID = "";
    public static String PlayImage = "";
    public static String PlayTrack = "";

    public static String handlerStatus = "";


}
