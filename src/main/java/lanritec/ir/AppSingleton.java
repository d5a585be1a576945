/*
 * Keeps the app's networking objects alive for the whole process: onCreate records the instance
 * and the app version into Splash's statics, the request queue is built on first use, and the
 * image loader reuses that queue with a small in-memory bitmap cache.
 */
package lanritec.ir;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.LruCache;

import androidx.multidex.MultiDex;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * The Application (declared in the manifest), so getInstance() needs no Context and is set before
 * any activity is built. It holds the one Volley request queue and image loader of the app.
 */
public class AppSingleton extends Application {

    private static AppSingleton mInstance;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;

        // Every request sends the version, so it is read once here
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // versionCode and versionName go to Splash; if the lookup fails both keep their
            // earlier values and the error goes to Crashlytics.
            Splash.AppVersionCode = packageInfo.versionCode;
            Splash.AppVersionCodeName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static synchronized AppSingleton getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Built once from the application context, so the queue is tied to no activity.
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                // LruCache counts each entry as size 1 by default, so at most 20 bitmaps are kept,
                // least recently used first out.
                private final LruCache<String, Bitmap> cache = new LruCache<>(20);

                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return mImageLoader;
    }

    /**
     * MultiDex Support
     *
     * @param base Context
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed as soon as a base context exists, before onCreate runs.
        MultiDex.install(this);
    }
}
