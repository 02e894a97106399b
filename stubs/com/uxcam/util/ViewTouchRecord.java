/* Stand-in for the UXCam SDK: a touched view and its index among its siblings. */
package com.uxcam.util;

import android.view.View;

public class ViewTouchRecord {
    private final View view;
    private int index;

    public ViewTouchRecord(View view) {
        this.view = view;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
