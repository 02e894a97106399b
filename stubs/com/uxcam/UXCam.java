/*
 * Stand-in for the UXCam SDK (session recording, not served by the registry; its service can't be
 * reached): starting it keeps the key and the user's identity and begins tracking the current
 * activity, so the SDK's touch tracking (com.uxcam.touch) can find it. Nothing is recorded or sent.
 */
package com.uxcam;

import com.uxcam.core.Settings;
import com.uxcam.util.ActivityTracker;

public class UXCam {
    private static String appKey;
    private static String userIdentity;

    public static void startWithKey(String key) {
        appKey = key;
        ActivityTracker.start();
        Settings.touchTrackingEnabled = true;
    }

    public static void setUserIdentity(String identity) {
        userIdentity = identity;
    }
}
