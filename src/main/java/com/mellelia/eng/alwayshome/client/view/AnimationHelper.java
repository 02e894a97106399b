/*
 * Fronts one of two connection animations behind a single API: when ToolUtils.isThunderSurf() is
 * true at construction, it drives a CircularHelper built from the circular progress view and its
 * text labels; otherwise it drives a WaveHelper built from the wave view and a status image. The
 * flag is stored once and every method branches on it, so only the helper that was created is ever
 * called. Callers start loading, complete or revert through this class and read the shared status
 * back with getStatus.
 */
package com.mellelia.eng.alwayshome.client.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gelitenight.waveview.library.WaveView;
import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.client.utils.ToolUtils;

public class AnimationHelper {

    /**
     * These match CircularHelper's status constants, so getStatus results can be compared against
     * either set.
     */
    public static final int NO_ACTION        = 0;
    public static final int LOADING          = 1;
    public static final int COMPLETE         = 2;
    public static final int WAITING          = 3;

    private WaveHelper mWaveView;
    private CircularHelper mCircularView;
    private boolean isThunderSurf = false;
    public interface OnCompleteListener {
        void onComplete();
    }

    public AnimationHelper(View view) {
        isThunderSurf = ToolUtils.isThunderSurf();
        if(isThunderSurf){
            TextView connectionStatus = view.findViewById(R.id.connection_status);
            TextView statusTips = view.findViewById(R.id.status_tips);
            CircularProgressView circular = view.findViewById(R.id.circular);
            TextView statusTrial = view.findViewById(R.id.status_trial);
            TextView planName = view.findViewById(R.id.plan_name);
            TextView timer = view.findViewById(R.id.timer);
            TextView traffic = view.findViewById(R.id.traffic);

            // A plan name showing "0:00" marks an ended trial; the trial status text is then left alone
            if(planName.getText().toString().contains("0:00")){
                statusTrial.setText("Trial Ended");
                // Passing null for the trial label makes CircularHelper skip it in start, complete
                // and revert, so the "Trial Ended" text set above is never overwritten.
                mCircularView = new CircularHelper(circular, connectionStatus, statusTips, null, timer, traffic);
            }else{
                mCircularView = new CircularHelper(circular, connectionStatus, statusTips, statusTrial, timer, traffic);
            }
        }else{
            ImageView connectionStatus = view.findViewById(R.id.connection_status);
            WaveView wave = view.findViewById(R.id.wave);

            mWaveView = new WaveHelper(wave, connectionStatus, null);
        }
    }

    /**
     * Reads a static field, so the value reflects the last state change made by any instance of
     * the chosen helper class, not only by this one.
     */
    public int getStatus(){
        if(isThunderSurf) return CircularHelper.status;

        return WaveHelper.status;
    }

    public void start(){
        if(isThunderSurf) mCircularView.start();
        else  mWaveView.start();
    }

    public void setCompleteInm(){
        if(isThunderSurf) mCircularView.setCompleteInm();
        else  mWaveView.setCompleteInm();
    }

    public void complete(){
        if(isThunderSurf) mCircularView.complete();
        else  mWaveView.complete();
    }

    public void revert(){
        if(isThunderSurf) mCircularView.revert();
        else  mWaveView.revert();
    }

    /**
     * The given listener is wrapped in the active helper's own listener type and called without a
     * null check, so a null listener fails only when completion actually fires.
     */
    public void setOnCompleteListener(final OnCompleteListener listener){
        if(isThunderSurf) {
            mCircularView.setOnCompleteListener(new CircularHelper.OnCompleteListener() {
                @Override
                public void onComplete() {
                    listener.onComplete();
                }
            });
        }else{
            mWaveView.setOnCompleteListener(new WaveHelper.OnCompleteListener() {
                @Override
                public void onComplete() {
                    listener.onComplete();
                }
            });
        }
    }
}
