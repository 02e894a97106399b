package com.mellelia.eng.alwayshome.client.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * The round connect button of the home page: a blue ring while idle, an orange arc that turns
 * while connecting (start), and a full orange ring once connected (complete).
 */
public class CircularProgressView extends View {

	private static final int IDLE_COLOR = Color.parseColor("#1886cd");
	private static final int RUNNING_COLOR = Color.parseColor("#cd5f18");
	/**
	 * A quarter turn of arc while connecting.
	 */
	private static final float SWEEP_WHILE_LOADING = 90f;

	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private ValueAnimator spin;
	/**
	 * -90 puts the arc's start at the top; 0 degrees is three o'clock.
	 */
	private float startAngle = -90f;
	private float sweepAngle = 360f;
	private int color = IDLE_COLOR;

	public CircularProgressView(Context context) {
		this(context, null);
	}

	public CircularProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ringPaint.setStyle(Paint.Style.STROKE);
		// 12 dp in pixels, e.g. 36 px at density 3.
		ringPaint.setStrokeWidth(12 * getResources().getDisplayMetrics().density);
	}

	public void start() {
		color = RUNNING_COLOR;
		sweepAngle = SWEEP_WHILE_LOADING;
		// Built once and reused, so repeated starts add no further listeners.
		if (spin == null) {
			spin = ValueAnimator.ofFloat(0f, 360f);
			spin.setDuration(1200);
			spin.setRepeatCount(ValueAnimator.INFINITE);
			spin.setInterpolator(new LinearInterpolator());
			spin.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					// 0 to 360 over 1200 ms, shifted by -90, so the arc makes one turn per 1.2 s
					// starting from the top.
					startAngle = (Float) animation.getAnimatedValue() - 90f;
					invalidate();
				}
			});
		}
		spin.start();
		invalidate();
	}

	public void complete() {
		if (spin != null) spin.cancel();
		color = RUNNING_COLOR;
		startAngle = -90f;
		sweepAngle = 360f;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Inset by half the stroke so the whole ring, stroke included, stays inside the view.
		float inset = ringPaint.getStrokeWidth() / 2;
		bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
		ringPaint.setColor(color);
		canvas.drawArc(bounds, startAngle, sweepAngle, false, ringPaint);
	}
}
