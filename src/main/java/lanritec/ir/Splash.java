/*
 * Runs the launch screen and also holds static state and helpers that other screens use. onCreate
 * applies the stored theme, creates the notification channel, and loads the device id and saved
 * login hash into static fields. It then probes servers with a "status" POST until one replies
 * "ok", and at that point opens Home. CheckServer and CheckResult share the Result, MainURL and
 * checknum fields: CheckServer starts a probe and resets Result, and CheckResult polls Result,
 * first after 3 s and then every 5 s. On "error" it moves to the next AddressList entry, and after
 * the last one it shows a retry icon.
 */
package lanritec.ir;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.multidex.MultiDex;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Map;

import lanritec.ir.DataBase.DataBase;
import lanritec.ir.DataBase.DbContract;

public class Splash extends AppCompatActivity {

    private TextView status;
    private TextView version;
    private ProgressBar pb;
    private ImageView ic_refresh;

    // تعریف سرور
    public static String MainURL = "";
    /**
     * Empty while a probe is in flight, the response body after a reply, or "error" after a
     * failure; only CheckResult reads it.
     */
    private String Result;
    /**
     * countnum is the last index of AddressList (5 for six entries), and checknum is the index of
     * the address probed most recently; when they are equal, no servers are left to try.
     */
    private int countnum, checknum;
    /**
     * mainhandler fires the first check once after 3 s. handler is rebuilt on every CheckResult
     * call to schedule the next check.
     */
    private Handler handler, mainhandler;

    private DataBase database;

    // Device ID and login state
    public static String AndroidID = "", LoginHashIsOK = "";
    public static String LoginHash = "";

    //Permissions
    public static boolean PermWrite = false;
    //RepeatStatus
    public static String RepeatStatus = "repeat";

    public static String PlayOnlineItemID = "";
    public static String PlayOnlineMP3 = "";

    /**
     * Fallback servers in the order CheckResult tries them after a failure.
     */
    private String[] AddressList = new String[]{
            "https://server1.example",
            "http://server2.example",
            "http://server3.example",
            "http://server4.example",
            "http://server5.example",
            "http://server6.example"
    };

    public static int AppVersionCode;
    public static String AppVersionCodeName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full-screen flag is set before setContentView so the first layout pass already fills
        // the screen.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setCustomTheme(Splash.this);
        setContentView(R.layout.splash);

        // Notification channels exist only from API 26. Creating a channel whose id already exists
        // does not add a duplicate, so running this on every launch is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "MyNotifications",
                    "MyNotifications",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }

        // تعریف AndroidID
        AndroidID = Settings.Secure.getString(Splash.this.getContentResolver(), Settings.Secure.ANDROID_ID);

        // اطلاعات لاگین از دیتابیس
        database = new DataBase(Splash.this);
        // The database is opened and closed right around the single read.
        String hashKey = database.getHash();
        database.close();
        // A missing hash becomes an empty string, so readers of LoginHash can call string methods
        // without a null check.
        LoginHash = (hashKey == null) ? "" : hashKey;

        // تعریف ویو ها
        status = findViewById(R.id.status);
        version = findViewById(R.id.version);
        version.setText("نسخه " + AppVersionCodeName);
        pb = findViewById(R.id.pb);
        ic_refresh = findViewById(R.id.ic_refresh);
        ic_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ic_refresh.setVisibility(View.GONE);
                pb.setVisibility(View.VISIBLE);
                // Retry starts from index 0. Result still holds "error" and checknum (-1) differs
                // from countnum, so CheckResult increments checknum to 0 and probes
                // AddressList[0].
                checknum = -1;
                CheckResult();
            }
        });

        // With six addresses countnum is 5. After the first probe fails, checknum steps through 1
        // to 5; when the probe of AddressList[5] fails, checknum equals countnum and the failure
        // message appears.
        countnum = AddressList.length - 1;
        checknum = 0;
        // The first probe uses whatever MainURL already holds, not an AddressList entry.
        CheckServer(MainURL);

        mainhandler = new Handler();
        // The first check waits 3 s so the initial probe has time to answer.
        mainhandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CheckResult();
            }
        }, 3000);
    }

    /////////////////////////////////////////////////////////
    ////////////////// توابع مربوط به متن بالا ///////////////
    /////////////////////////////////////////////////////////

    private boolean CheckResult() {
        // The next run is scheduled before Result is inspected, so polling repeats every 5 s while
        // Result is empty or holds any body other than "ok" or "error".
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CheckResult();
            }
        }, 5000);

        // Only a body that is exactly "ok" counts as success.
        if (Result.equals("ok")) {
            status.setText("با موفقیت به سرور وصل شدید");
            // Both handlers are cleared before leaving, so no pending check can run CheckResult
            // again and start Home a second time.
            handler.removeCallbacksAndMessages(null);
            mainhandler.removeCallbacksAndMessages(null);
            finish();
            startActivity(new Intent(Splash.this, Home.class),
                    ActivityOptions.makeCustomAnimation(Splash.this, R.anim.fade_in, R.anim.fade_hold).toBundle());
            return true;
        } else {
            if (Result.equals("error")) {
                if (countnum == checknum) {
                    // The flags overload of fromHtml exists only from API 24; both branches render
                    // the br tag as a line break.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        status.setText(Html.fromHtml("شرمنده! مشکلی در سرور مرکزی بوجود آمده<br>چند دقیقه دیگر مراجعه کنید", Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        status.setText(Html.fromHtml("شرمنده! مشکلی در سرور مرکزی بوجود آمده<br>چند دقیقه دیگر مراجعه کنید"));
                    }
                    // Clearing the handler created at the top of this call ends the 5 s loop, so
                    // nothing more happens until the refresh icon is tapped.
                    handler.removeCallbacksAndMessages(null);
                    ic_refresh.setVisibility(View.VISIBLE);
                    pb.setVisibility(View.GONE);
                } else {
                    status.setText("در حال اتصال به سرور دیگر ...");
                    // Moves on to the next address and restarts the probe; the still-running 5 s
                    // loop picks up its result.
                    checknum++;
                    CheckServer(AddressList[checknum]);
                }
            }
        }
        // Returns true only when Home was opened; the shown callers ignore the value.
        return false;
    }

    /**
     * Falls back to the first server address when MainURL holds no text.
     */
    public static void SetMainURL() {
        if (MainURL.isEmpty() || MainURL == null) {
            MainURL = "https://server1.example";
        }
    }

    /////////////////////////////////////////////////////////
    ////////////////// چک کردن سرور برای اتصال //////////////
    /////////////////////////////////////////////////////////

    public void CheckServer(final String Url) {

        // Result is reset so that a stale "error" is not read as this probe's outcome, which would
        // skip ahead before the probe has answered.
        Result = "";
        // MainURL is assigned before Home.RequestURL builds the request, and then again on success
        // to the address that replied.
        MainURL = Url;

        StringRequest request = new StringRequest(Request.Method.POST, Home.RequestURL("status"), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Result = response;
                MainURL = Url;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("JSON ERROR!!", error.toString());
                // A timeout, an HTTP error and no network all end up as the single value "error".
                Result = "error";
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> param = new HashMap<>();
                param.put("show", "true");
                param.put("device_id", AndroidID);
                param.put("version", AppVersionCodeName);
                param.put("device", "android");
                return param;
            }
        };

        // 4 s timeout plus Volley's default single retry at 8 s, so a silent server reports
        // "error" after about 12 s. Meanwhile the 5 s poll keeps seeing an empty Result.
        request.setRetryPolicy(
                new DefaultRetryPolicy(4000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        );
        AppSingleton.getInstance().addToRequestQueue(request);
        VolleyLog.DEBUG = false;
    }

    /**
     * Opens the screen or link named by action. subject is a post id for the "musicpost" and
     * "moviepost" actions and a URI for the others; an unknown action does nothing.
     */
    public static void GoToActions(String action, String subject, Context context) {

        if (action.equals("musicpost")) {
            Intent intent = new Intent(context, SingleMusic.class);
            intent.putExtra("pid", subject);
            // FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity, and
            // starting an activity from a non-activity context requires it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent, ActivityOptions.makeCustomAnimation(context, R.anim.fade_in, R.anim.fade_hold).toBundle());
        }

        if (action.equals("moviepost")) {
            Intent intent = new Intent(context, SingleMovie.class);
            intent.putExtra("pid", subject);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent, ActivityOptions.makeCustomAnimation(context, R.anim.fade_in, R.anim.fade_hold).toBundle());
        }

        if (action.equals("web")) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(subject));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }

        if (action.equals("telegram")) {
            Uri address = Uri.parse(subject);
            Intent sendIntent = new Intent(Intent.ACTION_VIEW, address);
            // The view intent is tied to one fixed app package, so only that app can open the
            // link.
            sendIntent.setPackage("org.telegram.messenger");

            try {
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(sendIntent);
            } catch (ActivityNotFoundException e) {
                // If that app is not installed, the same URI opens in any app that handles it. If
                // no app handles it, this second start throws.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(subject)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }

        if (action.equals("instagram")) {
            Uri address = Uri.parse(subject);
            Intent sendIntent = new Intent(Intent.ACTION_VIEW, address);
            sendIntent.setPackage("com.instagram.android");

            try {
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(sendIntent);
            } catch (ActivityNotFoundException e) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(subject)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        MultiDex.install(this);
    }

    /**
     * Must be called before setContentView, because a theme set afterwards does not apply to views
     * already inflated; every caller shown here does so.
     */
    public static void setCustomTheme(Activity activity) {
        DataBase database = new DataBase(activity);
        try {
            String theme = database.getInfo(DbContract.Options.Theme);
            // An empty value or "day" selects DayTheme. An unrecognised value leaves the
            // activity's default theme. A null value throws on isEmpty and ends up in the catch
            // below.
            if (theme.isEmpty() || theme == null || theme.equals("day"))
                activity.setTheme(R.style.DayTheme);
            if (theme.equals("night"))
                activity.setTheme(R.style.NightModeTheme);
            if (theme.equals("darkblue"))
                activity.setTheme(R.style.DarkBlueTheme);
            database.close();
        } catch (Exception e) {
            // The failure is reported to Crashlytics and not rethrown, so the activity continues
            // with its default theme.
            FirebaseCrashlytics.getInstance().recordException(e);
            database.close();
        }
    }

    @Override
    protected void onPause() {
        // Closes the database whenever the screen leaves the foreground, in addition to the close
        // calls right after each read.
        database.close();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        database.close();
        // A screen left while polling stops polling, so it can no longer open Home.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        // This removes the 3 s first check if the screen is destroyed before it fires; mainhandler
        // is always set in onCreate.
        mainhandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
