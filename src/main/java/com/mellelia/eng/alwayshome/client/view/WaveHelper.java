/*
 * Drives a WaveView and a play/pause icon through a connect animation. start() runs a looping
 * loading animation that fills the water to 0.9, complete() runs a finish animation that fills it
 * and swaps to the running colors, and revert() returns to idle. Progress is kept in the static
 * status field, shared by every instance. If complete() arrives while the first 2000 ms fill is
 * still running, loadingFinish makes it wait for that fill to end. When finish ends, status
 * becomes COMPLETE and the OnCompleteListener, if set, is called.
 */
package com.mellelia.eng.alwayshome.client.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.gelitenight.waveview.library.WaveView;
import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.anim.SimpleAnimatorListener;
import com.mellelia.eng.alwayshome.client.utils.ToolUtils;

public class WaveHelper {

    private WaveView mWaveView;
    private ImageView mConnectionStatusTv = null;
    /**
     * Each front color repeats the RGB of its behind color with a partial alpha byte, so the back
     * wave shows through the front one.
     */
    private int stopColor_behind = Color.parseColor("#149dd8");
    private int runningColor_behind = Color.parseColor("#f89f25");
    private int stopColor_front = Color.parseColor("#60149dd8");
    private int runningColor_front = Color.parseColor("#78f89f25");
	private TextView mStatusText = null;
	private String mStatusText_waiting = "Tap PLAY button to connect";
	private String mStatusText_loading = "Connecting...";
	private String mStatusText_complete = "Tap PAUSE button to disconnect";

    public static final int NO_ACTION = 0;
    public static final int LOADING = 1;
    public static final int COMPLETE = 2;
    public static final int WAITING = 3;
    /**
     * Static and public, so all WaveHelper instances and outside code share one state; it holds
     * NO_ACTION, LOADING, COMPLETE or WAITING.
     */
    public static int status;
    /**
     * Milliseconds the loading fill and amplitude fade take; a complete() called earlier is held
     * back until this has passed.
     */
    public static final int MIN_LOADING_DURATION = 2000;

    private AnimatorSet finish;
    private AnimatorSet loading;
    /**
     * Set when complete() arrives during LOADING, so the level animation's end listener starts the
     * finish run itself.
     */
    private boolean loadingFinish;

    public WaveHelper(WaveView waveView, ImageView connectionStatusView) {
        initWaveHelper(waveView, connectionStatusView, null);
    }

	public WaveHelper(WaveView waveView, ImageView connectionStatusView, TextView statusView) {
		initWaveHelper(waveView, connectionStatusView, statusView);
	}

	public void initWaveHelper(WaveView waveView, ImageView connectionStatusView, TextView statusView) {
        mWaveView = waveView;
        mConnectionStatusTv = connectionStatusView;
		mStatusText = statusView;
		if (ToolUtils.isThunderSurf()) {
			stopColor_behind = Color.parseColor("#1886cd");
			runningColor_behind = Color.parseColor("#cd5f18");
			stopColor_front = Color.parseColor("#601886cd");
			runningColor_front = Color.parseColor("#78cd5f18");
		}
        initAnimation();
    }

    public void start() {
        mWaveView.setWaveColor(stopColor_behind, stopColor_front);
        // Ignored while LOADING, so repeated taps don't restart the fill; any running finish is
        // cancelled before the loading set starts again.
        if (status != LOADING) {
            mConnectionStatusTv.setImageResource(R.drawable.ic_play_arrow);
			if (mStatusText != null) mStatusText.setText(mStatusText_loading);
            loadingFinish = false;
            status = LOADING;
            finish.cancel();
            loading.start();
        }
    }

    private void initAnimation() {
        ObjectAnimator waterLevelAnim = ObjectAnimator.ofFloat(mWaveView, "waterLevelRatio", 0f, 0.9f);
        waterLevelAnim.setDuration(MIN_LOADING_DURATION);
        waterLevelAnim.setInterpolator(null);
        waterLevelAnim.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The level reaching 0.9 moves status from LOADING to WAITING even though the wave
                // shift keeps looping, so a later complete() goes straight to finish.
                status = WAITING;
                if (loadingFinish) {
                    complete();
                }
            }
        });

        ObjectAnimator waveShiftAnim = ObjectAnimator.ofFloat(mWaveView, "waveShiftRatio", 0f, 1f);
        // Repeats forever, so the loading set never ends by itself; only cancel() from complete()
        // or revert() stops it.
        waveShiftAnim.setRepeatCount(ValueAnimator.INFINITE);
        waveShiftAnim.setInterpolator(null);
        waveShiftAnim.setDuration(1500);


        ObjectAnimator amplitudeAnim = ObjectAnimator.ofFloat(mWaveView, "amplitudeRatio", 0.06f, 0.025f);
        amplitudeAnim.setInterpolator(new DecelerateInterpolator());
        amplitudeAnim.setDuration(MIN_LOADING_DURATION);


        loading = new AnimatorSet();
        loading.playTogether(waterLevelAnim, waveShiftAnim, amplitudeAnim);

        ObjectAnimator wla = ObjectAnimator.ofFloat(mWaveView, "waterLevelRatio", 0.9f, 1f);
        wla.setDuration(500);
        waveShiftAnim.setInterpolator(null);

        ObjectAnimator wsa = ObjectAnimator.ofFloat(mWaveView, "waveShiftRatio", 1f, 0f);
        wsa.setDuration(500);


        ObjectAnimator aa = ObjectAnimator.ofFloat(mWaveView, "amplitudeRatio", 0.025f, 0.001f);
        aa.setDuration(500);

        ObjectAnimator ca = ObjectAnimator.ofFloat(mWaveView, "alpha", 1f, 0f);
        ca.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mWaveView.setWaveColor(runningColor_behind, runningColor_front);
            }
        });
        ca.setInterpolator(null);
        ca.setDuration(300);

        ObjectAnimator ba = ObjectAnimator.ofFloat(mWaveView, "alpha", 0f, 1f);
        ba.setDuration(300);

        // finish plays first, which for 500 ms together takes the level from 0.9 to 1, the shift
        // back to 0 and the amplitude down to 0.001. It then plays second, which fades out for 300
        // ms, swaps to the running colors and fades back in for 300 ms, about 1100 ms in all.
        AnimatorSet first = new AnimatorSet();
        first.playTogether(wsa, wla, aa);

        AnimatorSet second = new AnimatorSet();
        second.playSequentially(ca, ba);

        finish = new AnimatorSet();
        finish.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                status = COMPLETE;
                mConnectionStatusTv.setImageResource(R.drawable.ic_pause);
				if (mStatusText != null) mStatusText.setText(mStatusText_complete);
                if (l != null) {
                    l.onComplete();
                }
            }
        });
        finish.playSequentially(first, second);
    }

	/**
	 * Jumps straight to the completed look without animating or calling the OnCompleteListener;
	 * the water level and shift are left as they are.
	 */
	public void setCompleteInm() {

		mConnectionStatusTv.setImageResource(R.drawable.ic_pause);
		if (mStatusText != null) mStatusText.setText(mStatusText_complete);
		mWaveView.setAmplitudeRatio(0.001f);
		mWaveView.setWaveColor(runningColor_behind, runningColor_front);
		status = COMPLETE;
	}

    public void complete() {
        // Sets LOADING before starting finish so that a start() during the finish run is ignored.
        // If the 2000 ms fill is still running, only the flag is set, and the fill's end listener
        // calls back here.
        if (status != LOADING) {
            status = LOADING;
            loading.cancel();
            finish.start();
        } else {
            loadingFinish = true;
        }
    }

    /**
     * Cancels both animations, then resets to idle with a full level and stop colors, so the
     * animations' end listeners don't leave their own state behind.
     */
    public void revert() {
        loadingFinish = false;
        loading.cancel();
        finish.cancel();
        status = NO_ACTION;
        mWaveView.setWaterLevelRatio(1f);
        mWaveView.setWaveShiftRatio(0f);
        mWaveView.setWaveColor(stopColor_behind, stopColor_front);
        mConnectionStatusTv.setImageResource(R.drawable.ic_play_arrow);
		if (mStatusText != null) mStatusText.setText(mStatusText_waiting);
    }

    public interface OnCompleteListener {
        void onComplete();
    }

    private OnCompleteListener l;

    public void setOnCompleteListener(OnCompleteListener onCompleteListener) {
        l = onCompleteListener;
    }
}
