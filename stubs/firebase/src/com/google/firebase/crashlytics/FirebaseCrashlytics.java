// Stand-in for Firebase Crashlytics (a cloud service, not served by the project's registries):
// only the members the app calls. Breadcrumbs and exceptions go to the debug log.
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {

    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    private String userId;

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.d("Crashlytics", message);
    }

    public void recordException(Throwable throwable) {
        Log.w("Crashlytics", "recorded for user " + userId, throwable);
    }

    public void setUserId(String id) {
        userId = id;
    }
}
