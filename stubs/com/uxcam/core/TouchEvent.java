/* Stand-in for the UXCam SDK: one touch, where and when (seconds), of type 0 (tap) or 1 (move). */
package com.uxcam.core;

public class TouchEvent {
    private final float x;
    private final float y;
    private final float time;
    private final int type;

    public TouchEvent(int type, float x, float y, float time) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.time = time;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getTime() {
        return time;
    }

    public int getType() {
        return type;
    }
}
