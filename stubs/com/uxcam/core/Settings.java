/* Stand-in for the UXCam SDK: whether touches are tracked (on once UXCam is started). */
package com.uxcam.core;

public class Settings {
    public static boolean touchTrackingEnabled = false;
}
