/*
 * Wraps a view's existing touch listener so that every touch event is recorded, with the view and
 * its index, in ViewTouchTracker's shared list before the event is forwarded.
 */
package com.uxcam.touch;

import android.view.MotionEvent;
import android.view.View;

import com.uxcam.util.ViewTouchRecord;

import java.util.ArrayList;

final class TouchListenerWrapper implements View.OnTouchListener {
    private View.OnTouchListener delegate;
    private int viewIndex;

    TouchListenerWrapper(View.OnTouchListener delegate, int viewIndex) {
        this.delegate = delegate;
        this.viewIndex = viewIndex;
    }

    final void setViewIndex(int viewIndex) {
        this.viewIndex = viewIndex;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // A new gesture starts on ACTION_DOWN.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // Each gesture gets a new list, so records from the previous gesture stop accumulating
            // here.
            ViewTouchTracker.touchRecords = new ArrayList();
        }
        ViewTouchRecord viewTouchRecord = new ViewTouchRecord(view);
        viewTouchRecord.setIndex(this.viewIndex);
        ViewTouchTracker.touchRecords.add(viewTouchRecord);
        // The delegate's result decides whether the event is consumed; with no delegate the event
        // is left unconsumed.
        if (this.delegate != null) {
            return this.delegate.onTouch(view, motionEvent);
        }
        return false;
    }
}
