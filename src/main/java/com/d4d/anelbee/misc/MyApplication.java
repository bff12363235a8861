/*
 * Application subclass that registers a MyLifecycleHandler for activity callbacks when created and
 * keeps itself in a static field.
 */
package com.d4d.anelbee.misc;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {

    private static Context context;

    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new MyLifecycleHandler());
        context = this;
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() {
        return context;
    }
}
