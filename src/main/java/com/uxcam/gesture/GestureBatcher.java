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
    private int weight;

    public interface GestureBatchListener {
        void onBatch(List list);
    }

    public GestureBatcher(int i, float f, int i2, GestureBatchListener gestureBatchListener) {
        this.events = new ArrayList();
        this.threshold = i;
        this.maxInterval = f;
        this.maxDistance = i2;
        this.listener = gestureBatchListener;
    }

    private void notifyIfReady() {
        if (this.weight >= this.threshold && this.listener != null) {
            this.listener.onBatch(this.events);
        }
    }

    /**
     * Hands on the current batch if heavy enough, but keeps it, so later events still join it.
     */
    public final void flush() {
        notifyIfReady();
    }

    public final void addEvent(TouchEvent touchEvent) {
        if (this.events.isEmpty()) {
            appendEvent(touchEvent);
            return;
        }
        ArrayList arrayList = this.events;
        TouchEvent touchEvent2 = (TouchEvent) arrayList.get(arrayList.size() - 1);
        // Straight-line distance to the last event, e.g. a move of 3 by 4 gives 5.
        float sqrt = (float) Math.sqrt((double) (((touchEvent.getX() - touchEvent2.getX()) * (touchEvent.getX() - touchEvent2.getX())) + ((touchEvent.getY() - touchEvent2.getY()) * (touchEvent.getY() - touchEvent2.getY()))));
        float e = touchEvent.getTime() - touchEvent2.getTime();
        boolean z = false;
        // The event continues the current batch when it is close enough in space and time to the last one.
        if ((touchEvent2.getType() == 0 && sqrt <= ((float) this.maxDistance) && e <= this.maxInterval) || (touchEvent2.getType() == 1 && sqrt <= ((float) (this.maxDistance * 2)) && e <= this.maxInterval * 2.0f)) {
            z = true;
        }
        if (z) {
            appendEvent(touchEvent);
            return;
        }
        // A batch is handed on only if its weight reached the threshold; lighter batches are
        // dropped when a new one starts.
        notifyIfReady();
        this.events = new ArrayList();
        // Weight counts 1 per type 0 event and 2 per type 1 event; other types add nothing.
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
