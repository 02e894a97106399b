/*
 * Drives the circular connection indicator and its text labels through three states. start() shows
 * the connecting state, setCompleteInm() or complete() shows the connected state and notifies the
 * listener, and revert() returns to the idle texts. Each state change writes the shared static
 * status field, which AnimationHelper.getStatus reads. Optional labels may be null and are then
 * skipped. The timer and traffic labels, and the margin change on the START/STOP label, are
 * handled only when both of those labels are present.
 */
package com.mellelia.eng.alwayshome.client.view;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.client.utils.ToolUtils;

public class CircularHelper {
    public static final int NO_ACTION        = 0;
    public static final int LOADING          = 1;
    public static final int COMPLETE         = 2;
    public static final int WAITING          = 3;
    public static final int MIN_LOADING_DURATION = 2000;
    private CircularProgressView mCircularView = null;
    private TextView mConnectionStatusTv = null;
    private TextView mStatusText = null;
    private TextView mStatusTrial = null;
    private TextView mTimerView = null;
    private TextView mTrafficView = null;
    private int stopColor_behind            = Color.parseColor("#149dd8");
    private int runningColor_behind         = Color.parseColor("#f89f25");
    /**
     * Eight-digit colors put alpha first: 0x60 is about 38% opacity and 0x78 about 47%.
     */
    private int stopColor_front             = Color.parseColor("#60149dd8");
    private int runningColor_front          = Color.parseColor("#78f89f25");

    private String mStatusText_waiting = "Tap START to connect";
    private String mStatusText_loading = "Connecting...";
    private String mStatusText_complete = "Tap STOP to disconnect";
    private String mStatusTextTrial_disconnect = "VPN Disconnected";
    private String mStatusTextTrial_connect = "VPN Connected";
    private String mStatusTextTrial_trial_end = "Trial Ended";
    private boolean loadingFinish;
    public interface OnCompleteListener {
        void onComplete();
    }
    /**
     * Static, so all instances share one state, and a change made through one instance is seen
     * through every other.
     */
    static public int 		 status    = NO_ACTION;
    private OnCompleteListener listener;

    public CircularHelper(CircularProgressView circularProgressView,
                       TextView connectionStatus) {

        // Without the optional labels, state changes update only the START/STOP label and the
        // progress view.
        initWaveHelper(circularProgressView, connectionStatus, null, null, null, null);
    }

    public CircularHelper(CircularProgressView circularProgressView,
                          TextView connectionStatus, TextView statusTips, TextView statusTrial, TextView timer, TextView traffic) {

        initWaveHelper(circularProgressView, connectionStatus, statusTips, statusTrial, timer, traffic);
    }

    /**
     * Stores the views and, when ToolUtils.isThunderSurf() is true, overwrites the four default
     * colors with a second palette.
     */
    public void initWaveHelper(CircularProgressView circularProgressView,
                            TextView connectionStatus, TextView statusTips, TextView statusTrial, TextView timer, TextView traffic) {
        mCircularView = circularProgressView;
        mConnectionStatusTv = connectionStatus;
        mStatusText = statusTips;
        mStatusTrial = statusTrial;
        mTimerView = timer;
        mTrafficView = traffic;

        if(ToolUtils.isThunderSurf()){
            stopColor_behind            = Color.parseColor("#1886cd");
            runningColor_behind         = Color.parseColor("#cd5f18");
            stopColor_front             = Color.parseColor("#601886cd");
            runningColor_front          = Color.parseColor("#78cd5f18");
        }
    }

    /**
     * Converts dp to pixels using the display density and truncates the result; 190 dp at density
     * 3.0 gives 570 px.
     */
    private int dpToInt(int dp){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, mCircularView.getContext().getResources().getDisplayMetrics());
    }

    public void start(){
        // Repeated calls while already loading do nothing, so the animation is not restarted.
        if(status == LOADING) return;

        mConnectionStatusTv.setText("START");
        if(mStatusText != null) mStatusText.setText(mStatusText_loading);
        if(mStatusTrial != null) mStatusTrial.setText(mStatusTextTrial_disconnect);
        if(mTimerView != null && mTrafficView != null){
            mTimerView.setVisibility(View.GONE);
            mTrafficView.setVisibility(View.GONE);
            // The label's layout params must be margin params, or the cast throws. Only the top
            // margin changes: it is 190 dp while connecting or idle and 210 dp when connected.
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)mConnectionStatusTv.getLayoutParams();
            mlp.setMargins(mlp.leftMargin, dpToInt(190), mlp.rightMargin, mlp.bottomMargin);
            mConnectionStatusTv.setLayoutParams(mlp);
        }

        loadingFinish = false;
        status = LOADING;
        mCircularView.start();
    }

    public void setCompleteInm(){
        mConnectionStatusTv.setText("STOP");
        if(mStatusText != null) mStatusText.setText(mStatusText_complete);
        if(mStatusTrial != null) mStatusTrial.setText(mStatusTextTrial_connect);
        if(mTimerView != null && mTrafficView != null){
            mTimerView.setVisibility(View.VISIBLE);
            mTrafficView.setVisibility(View.VISIBLE);
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)mConnectionStatusTv.getLayoutParams();
            mlp.setMargins(mlp.leftMargin, dpToInt(210), mlp.rightMargin, mlp.bottomMargin);
            mConnectionStatusTv.setLayoutParams(mlp);
        }

        // Status is set before the listener runs, so a listener that calls getStatus sees
        // COMPLETE.
        mCircularView.complete();
        status = COMPLETE;
        if(listener != null)
            listener.onComplete();
    }

    public void complete(){
        // Goes straight to the completed state, so this call also notifies the listener.
        setCompleteInm();
    }

    public void revert(){
        // Only status, texts and layout are reset here; the progress view itself receives no call.
        status = NO_ACTION;
        mConnectionStatusTv.setText("START");
        if(mStatusText != null) mStatusText.setText(mStatusText_waiting);
        if(mStatusTrial != null) mStatusTrial.setText(mStatusTextTrial_disconnect);
        if(mTimerView != null && mTrafficView != null){
            mTimerView.setVisibility(View.GONE);
            mTrafficView.setVisibility(View.GONE);
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)mConnectionStatusTv.getLayoutParams();
            mlp.setMargins(mlp.leftMargin, dpToInt(190), mlp.rightMargin, mlp.bottomMargin);
            mConnectionStatusTv.setLayoutParams(mlp);
        }
    }

    public void setOnCompleteListener(
            OnCompleteListener listener) {
        // Replaces any previous listener; passing null turns notification off.
        this.listener = listener;
    }
}
