/* Stand-in for the UXCam SDK: whether recording is paused. */
package com.uxcam.video.screen;

public class ScreenState {
    public static boolean paused = false;
}
