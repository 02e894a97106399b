/* Stand-in for MPAndroidChart 3.0 (a chart renderer; not served by the registry): */
/* the legend's text colour. */
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class Legend {
    private int textColor = Color.BLACK;

    /**
     * Kept only; the stub chart draws no legend.
     */
    public void setTextColor(int color) {
        this.textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }
}
