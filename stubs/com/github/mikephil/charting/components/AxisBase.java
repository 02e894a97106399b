/* Stand-in for MPAndroidChart 3.0 (a chart renderer; not served by the registry): */
/* an axis: whether it shows, its label colour and formatter. */
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class AxisBase {
    private boolean enabled = true;
    private int textColor = Color.BLACK;
    private IAxisValueFormatter formatter;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        this.formatter = formatter;
    }

    public String getFormattedLabel(float value) {
        return formatter == null ? String.valueOf(value) : formatter.getFormattedValue(value, this);
    }

    /**
     * Ignored: this stub draws no axis line or grid.
     */
    public void setDrawAxisLine(boolean enabled) {
    }

    public void setDrawGridLines(boolean enabled) {
    }
}
