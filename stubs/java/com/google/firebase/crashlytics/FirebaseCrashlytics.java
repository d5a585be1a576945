/*
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), not the real SDK.
 * The real SDK needs a Firebase project's settings (google-services.json) and Google's servers,
 * which can't be had here. It keeps the two calls the app makes, getInstance() and
 * recordException(Throwable), and only writes the exception to the Android log.
 * Compiled with the app as a second source root.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    /**
     * Always returns this instance, whereas the real SDK throws when no default FirebaseApp is
     * initialized.
     */
    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "recordException", throwable);
    }
}
