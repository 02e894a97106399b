package com.mellelia.eng.alwayshome.base.anim;

import android.animation.Animator;

/**
 * An AnimatorListener that does nothing, so a caller overrides only the events it needs.
 */
public class SimpleAnimatorListener implements Animator.AnimatorListener {
    @Override
    public void onAnimationStart(Animator animation) {
    }

    /**
     * Android also calls this after onAnimationCancel, so code put here runs on a cancel as well.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
