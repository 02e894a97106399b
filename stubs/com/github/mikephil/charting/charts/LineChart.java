/* Stand-in for MPAndroidChart 3.0 (a chart renderer; not served by the registry): */
/* a plain line chart that draws each line and the x-axis labels, scaled to the view. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends View {
    private static final float PADDING = 32f;

    private LineData data;
    private final XAxis xAxis = new XAxis();
    private final YAxis leftAxis = new YAxis();
    private final YAxis rightAxis = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? leftAxis : rightAxis;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDescription(String description) {
    }

    /**
     * Drag and scale are ignored; this chart takes no touches.
     */
    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getDataSetCount() == 0) return;
        // y always starts at 0 here, so negative values fall below the plot; the library fits its
        // axes to the data.
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = 0f;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            for (Entry e : data.getDataSetByIndex(i).getValues()) {
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                maxY = Math.max(maxY, e.getY());
            }
        }
        if (minX > maxX) return;
        float w = getWidth() - 2 * PADDING, h = getHeight() - 2 * PADDING;
        float spanX = Math.max(maxX - minX, 1f), spanY = Math.max(maxY, 1f);
        paint.setStrokeWidth(2f);
        for (int i = 0; i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            paint.setColor(set.getColor());
            Entry previous = null;
            for (Entry e : set.getValues()) {
                if (previous != null) {
                    canvas.drawLine(PADDING + (previous.getX() - minX) / spanX * w, PADDING + h - previous.getY() / spanY * h,
                            PADDING + (e.getX() - minX) / spanX * w, PADDING + h - e.getY() / spanY * h, paint);
                }
                previous = e;
            }
        }
        paint.setColor(xAxis.getTextColor());
        paint.setTextSize(20f);
        for (float x = (float) Math.ceil(minX); x <= maxX; x++) {
            canvas.drawText(xAxis.getFormattedLabel(x), PADDING + (x - minX) / spanX * w, getHeight() - 4f, paint);
        }
    }
}
