/*
 * Stand-in for android.arch.lifecycle:livedata-core 1.1 (not served by the registry): an
 * observable value holder that delivers to observers on the main thread while their
 * lifecycle is at least STARTED (or always, for observeForever).
 */
package android.arch.lifecycle;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class LiveData<T> {
    private static final Object NOT_SET = new Object();
    private final Map<Observer<? super T>, Wrapper> observers = new LinkedHashMap<>();
    private final Object pendingLock = new Object();
    private Object pending = NOT_SET;
    private Object data = NOT_SET;
    private int version = -1;
    private int activeCount;

    private class Wrapper implements GenericLifecycleObserver {
        final Observer<? super T> observer;
        final LifecycleOwner owner;
        boolean active;
        int lastVersion = -1;

        Wrapper(Observer<? super T> observer, LifecycleOwner owner) {
            this.observer = observer;
            this.owner = owner;
        }

        boolean shouldBeActive() {
            return owner == null || owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                removeObserver(observer);
                return;
            }
            setActive(shouldBeActive());
        }

        void setActive(boolean newActive) {
            if (newActive == active) return;
            active = newActive;
            boolean wasInactive = activeCount == 0;
            activeCount += active ? 1 : -1;
            if (wasInactive && active) onActive();
            if (activeCount == 0 && !active) onInactive();
            if (active) dispatch(this);
        }
    }

    @SuppressWarnings("unchecked")
    private void dispatch(Wrapper w) {
        if (!w.active || data == NOT_SET || w.lastVersion >= version) return;
        if (!w.shouldBeActive()) {
            w.setActive(false);
            return;
        }
        w.lastVersion = version;
        w.observer.onChanged((T) data);
    }

    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) return;
        // A repeated observer is ignored here even with another owner, whereas LiveData throws
        // IllegalArgumentException in that case.
        if (observers.containsKey(observer)) return;
        Wrapper w = new Wrapper(observer, owner);
        observers.put(observer, w);
        owner.getLifecycle().addObserver(w);
    }

    public void observeForever(Observer<? super T> observer) {
        if (observers.containsKey(observer)) return;
        Wrapper w = new Wrapper(observer, null);
        observers.put(observer, w);
        w.setActive(true);
    }

    public void removeObserver(Observer<? super T> observer) {
        Wrapper w = observers.remove(observer);
        if (w == null) return;
        if (w.owner != null) w.owner.getLifecycle().removeObserver(w);
        w.setActive(false);
    }

    protected void postValue(T value) {
        boolean post;
        synchronized (pendingLock) {
            post = pending == NOT_SET;
            pending = value;
        }
        if (!post) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            Object v;
            synchronized (pendingLock) {
                v = pending;
                pending = NOT_SET;
            }
            @SuppressWarnings("unchecked") T t = (T) v;
            setValue(t);
        });
    }

    /**
     * This stub does no thread check, unlike LiveData, whose setValue throws off the main thread.
     */
    protected void setValue(T value) {
        version++;
        data = value;
        for (Wrapper w : observers.values().toArray(new LiveData.Wrapper[0])) dispatch(w);
    }

    @SuppressWarnings("unchecked")
    public T getValue() {
        return data == NOT_SET ? null : (T) data;
    }

    int getVersion() {
        return version;
    }

    protected void onActive() {
    }

    protected void onInactive() {
    }

    public boolean hasObservers() {
        return !observers.isEmpty();
    }

    public boolean hasActiveObservers() {
        return activeCount > 0;
    }
}
