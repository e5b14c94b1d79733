// Stand-in for android.arch.lifecycle:livedata-core 1.1.1 (not served): a value whose observers
// are told each new value while their owner is at least started. The support Fragment keeps its
// view's LifecycleOwner in one and its LoaderManager's loaders are ones. Simpler than the library:
// no onActive/onInactive, and an owner that starts later is not sent the current value.
package android.arch.lifecycle;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class LiveData<T> {
    private final Map<Observer<? super T>, LifecycleOwner> observers = new LinkedHashMap<>();
    private T value;

    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        if (owner.getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) {
            // Unlike the library, observers stay here after their owner is destroyed; only
            // removeObserver drops them.
            observers.put(observer, owner);
        }
    }

    public void removeObserver(Observer<? super T> observer) {
        observers.remove(observer);
    }

    public boolean hasActiveObservers() {
        for (LifecycleOwner owner : observers.values()) {
            if (isActive(owner)) {
                return true;
            }
        }
        return false;
    }

    protected void postValue(final T value) {
        new Handler(Looper.getMainLooper()).post(() -> setValue(value));
    }

    protected void setValue(T value) {
        this.value = value;
        for (Map.Entry<Observer<? super T>, LifecycleOwner> entry : new ArrayList<>(observers.entrySet())) {
            if (isActive(entry.getValue())) {
                entry.getKey().onChanged(value);
            }
        }
    }

    public T getValue() {
        return value;
    }

    private static boolean isActive(LifecycleOwner owner) {
        return owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }
}
