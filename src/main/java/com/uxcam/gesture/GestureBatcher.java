/*
 * Groups successive touch events into batches by how near each is to the previous event in space
 * and time, and passes a batch to the listener once its weight reaches the threshold. addEvent
 * extends or restarts the batch; flush offers the current batch without clearing it, so it can be
 * delivered again.
 */
package com.uxcam.gesture;

import com.uxcam.core.TouchEvent;

import java.util.ArrayList;
import java.util.List;

public final class GestureBatcher {
    private ArrayList events;
    private float maxInterval;
    private int maxDistance;
    private GestureBatchListener listener;
    private int threshold;
    /**
     * Batch weight: a type 0 event adds 1, a type 1 event adds 2, and other types add nothing.
     */
    private int weight;

    public interface GestureBatchListener {
        void onBatch(List list);
    }

    public GestureBatcher(int threshold, float maxInterval, int maxDistance, GestureBatchListener listener) {
        this.events = new ArrayList();
        this.threshold = threshold;
        this.maxInterval = maxInterval;
        this.maxDistance = maxDistance;
        this.listener = listener;
    }

    private void notifyIfReady() {
        if (this.weight >= this.threshold && this.listener != null) {
            // The listener gets the live list; addEvent later replaces the field with a new list
            // instead of clearing this one.
            this.listener.onBatch(this.events);
        }
    }

    public final void flush() {
        notifyIfReady();
    }

    public final void addEvent(TouchEvent touchEvent) {
        if (this.events.isEmpty()) {
            appendEvent(touchEvent);
            return;
        }
        TouchEvent lastEvent = (TouchEvent) this.events.get(this.events.size() - 1);
        float distance = (float) Math.sqrt(((touchEvent.getX() - lastEvent.getX()) * (touchEvent.getX() - lastEvent.getX())) + ((touchEvent.getY() - lastEvent.getY()) * (touchEvent.getY() - lastEvent.getY())));
        float elapsed = touchEvent.getTime() - lastEvent.getTime();
        // The event continues the current batch when it is close enough in space and time to the last one.
        if ((lastEvent.getType() == 0 && distance <= this.maxDistance && elapsed <= this.maxInterval) || (lastEvent.getType() == 1 && distance <= this.maxDistance * 2 && elapsed <= this.maxInterval * 2.0f)) {
            appendEvent(touchEvent);
            return;
        }
        // A batch that ends below the threshold is dropped without being reported.
        notifyIfReady();
        this.events = new ArrayList();
        this.weight = 0;
        appendEvent(touchEvent);
    }

    private void appendEvent(TouchEvent touchEvent) {
        this.events.add(touchEvent);
        if (touchEvent.getType() == 0) {
            this.weight++;
        } else if (touchEvent.getType() == 1) {
            this.weight += 2;
        }
    }
}
