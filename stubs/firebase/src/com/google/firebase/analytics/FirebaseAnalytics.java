// Stand-in for Firebase Analytics (a cloud service, not served by the project's registries):
// only the members the app calls. Events go to the debug log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    public static final class Event {
        public static final String SELECT_CONTENT = "select_content";
    }

    public static final class Param {
        public static final String CONTENT_TYPE = "content_type";
        public static final String METHOD = "method";
    }

    private static final FirebaseAnalytics instance = new FirebaseAnalytics();
    private String userId;

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.d("FirebaseAnalytics", name + " " + params);
    }

    public void setUserId(String id) {
        userId = id;
    }
}
