/*
 * Stand-in for WaveView (a drawing widget, not served by the registry): a circle or square filled
 * up to the water level with the wave colours; the wave's shape itself is not drawn.
 */
package com.gelitenight.waveview.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class WaveView extends View {
    public enum ShapeType { CIRCLE, SQUARE }

    private ShapeType shapeType = ShapeType.CIRCLE;
    private boolean showWave;
    private float amplitudeRatio = 0.05f;
    private float waterLevelRatio = 0.5f;
    private float waveShiftRatio;
    private final Paint behindPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint frontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WaveView(Context context) {
        super(context);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShapeType(ShapeType shapeType) {
        this.shapeType = shapeType;
        invalidate();
    }

    public void setShowWave(boolean showWave) {
        this.showWave = showWave;
        invalidate();
    }

    public void setWaveColor(int behindWaveColor, int frontWaveColor) {
        behindPaint.setColor(behindWaveColor);
        frontPaint.setColor(frontWaveColor);
        invalidate();
    }

    public void setAmplitudeRatio(float amplitudeRatio) {
        this.amplitudeRatio = amplitudeRatio;
        invalidate();
    }

    public void setWaterLevelRatio(float waterLevelRatio) {
        this.waterLevelRatio = waterLevelRatio;
        invalidate();
    }

    public void setWaveShiftRatio(float waveShiftRatio) {
        this.waveShiftRatio = waveShiftRatio;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!showWave) return;
        float size = Math.min(getWidth(), getHeight());
        canvas.save();
        float top = size * (1f - waterLevelRatio);
        canvas.clipRect(0, top, size, size);
        if (shapeType == ShapeType.CIRCLE) {
            canvas.drawCircle(size / 2, size / 2, size / 2, behindPaint);
            // Amplitude only shrinks the front disc here, and shift goes unused; the library draws
            // sine waves from both.
            canvas.drawCircle(size / 2, size / 2, size / 2 * (1f - amplitudeRatio), frontPaint);
        } else {
            canvas.drawRect(0, 0, size, size, behindPaint);
        }
        canvas.restore();
    }
}
