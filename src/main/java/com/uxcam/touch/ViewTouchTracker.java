/*
 * Walks the current activity's view tree and gives each view a TouchListenerWrapper that numbers
 * the view within its category, so touches land in touchRecords. Each walk uses a new instance, so
 * numbering restarts from 1, and views that are already wrapped only have their index updated.
 */
package com.uxcam.touch;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.uxcam.core.Settings;
import com.uxcam.util.ActivityTracker;
import com.uxcam.util.ReflectionUtil;
import com.uxcam.video.screen.ScreenState;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class ViewTouchTracker {
    /**
     * Shared by all wrappers: each ACTION_DOWN replaces it with an empty list, and every later
     * event of the gesture appends to it.
     */
    public static ArrayList touchRecords;
    /**
     * Separate counters give each category its own 1-based numbering, and ViewGroups have their
     * own counter too.
     */
    private int buttonCount = 0;
    private int editTextCount = 0;
    private int compoundButtonCount = 0;
    private int seekBarCount = 0;
    private int viewGroupCount = 0;
    private int otherViewCount = 0;

    static {
        touchRecords = new ArrayList();
    }

    // Reads the listener the view currently has through its private listener info.
    private static View.OnTouchListener getTouchListener(View view) {
        return (View.OnTouchListener) ReflectionUtil.getFieldValue("mOnTouchListener", ReflectionUtil.getFieldValue("mListenerInfo", view));
    }

    public static void start() {
        // Nothing is tagged while tracking is off or the screen state is paused.
        if (Settings.touchTrackingEnabled && !ScreenState.paused) {
            // The root view is taken on the calling thread; the walk and listener swaps are posted
            // to the view's UI thread, so they never run while the tree is being changed.
            final ViewGroup viewGroup = (ViewGroup) ActivityTracker.getCurrentActivity().findViewById(android.R.id.content).getRootView();
            viewGroup.post(new Runnable() {
                @Override
                public final void run() {
                    new ViewTouchTracker().tagViews(viewGroup);
                }
            });
        }
    }

    /**
     * Depth-first: a ViewGroup is numbered before its children. For example, children Button,
     * TextView, Button get indexes 1, 1 and 2.
     */
    public final void tagViews(ViewGroup viewGroup) {
        int i = 0;
        while (i < viewGroup.getChildCount()) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                this.viewGroupCount++;
                wrapTouchListener(child, this.viewGroupCount);
                tagViews((ViewGroup) child);
            } else {
                // For a view that falls in no category, this equals otherViewCount after the
                // increment below.
                int index = this.otherViewCount + 1;
                // CompoundButton is tested first because it is a Button subclass; otherwise
                // checkboxes and switches would be numbered as buttons.
                if (child instanceof CompoundButton) {
                    this.compoundButtonCount++;
                    index = this.compoundButtonCount;
                } else if ((child instanceof Button) || (child instanceof ImageButton) || child.getClass().getName().contains("ActionMenuItemView")) {
                    this.buttonCount++;
                    index = this.buttonCount;
                } else if (child instanceof EditText) {
                    this.editTextCount++;
                    index = this.editTextCount;
                } else if (child instanceof SeekBar) {
                    this.seekBarCount++;
                    index = this.seekBarCount;
                } else {
                    this.otherViewCount++;
                }
                wrapTouchListener(child, index);
            }
            i++;
        }
    }

    private static void wrapTouchListener(View view, int index) {
        // Any failure while reading or setting the listener leaves the view as it was, and the
        // walk goes on.
        try {
            View.OnTouchListener touchListener = getTouchListener(view);
            // Updating the existing wrapper stops repeated walks from nesting wrappers inside each
            // other.
            if (touchListener instanceof TouchListenerWrapper) {
                ((TouchListenerWrapper) touchListener).setViewIndex(index);
                return;
            }
            view.setOnTouchListener(new TouchListenerWrapper(touchListener, index));
        } catch (Exception unused) {
        }
    }
}
