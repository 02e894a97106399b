/* Stand-in for the UXCam SDK: keeps the activity that is in front, once started. */
package com.uxcam.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ActivityTracker {
    private static Activity currentActivity;
    private static boolean started;

    public static synchronized void start() {
        if (started) return;
        Application application;
        try {
            application = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return;
        }
        if (application == null) return;
        started = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { currentActivity = activity; }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) {
                if (currentActivity == activity) currentActivity = null;
            }
        });
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }
}
