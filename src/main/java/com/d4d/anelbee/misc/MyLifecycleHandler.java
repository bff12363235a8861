/*
 * Counts, across the whole process, how many times any activity has started and stopped. The two
 * counters are static, so every registered instance adds to the same totals. Only the start and
 * stop callbacks change state.
 */
package com.d4d.anelbee.misc;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started activities, so that isAppVisible() tells whether one is on screen.
 */
public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    private static int started;
    private static int stopped;

    /**
     * True while more starts than stops have been counted. For example, 3 starts and 2 stops leave
     * one activity started.
     */
    public static boolean isAppVisible() {
        return started > stopped;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) { ++started; }

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) { ++stopped; }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
