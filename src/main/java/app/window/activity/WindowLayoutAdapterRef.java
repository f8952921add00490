/*
 * Keeps one component listener per activity in a map guarded by the map's own monitor. register()
 * builds a listener that wraps each layout as a WindowLayoutInfoValue and forwards it to whatever
 * callback is set at that moment. unregister() takes the listener out of the map and detaches it
 * from the component. Both component calls are made after the lock is released.
 */
package app.window.activity;

import android.app.Activity;
import android.os.IBinder;

import androidx.window.extensions.layout.WindowLayoutComponent;
import androidx.window.extensions.layout.WindowLayoutInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import layoutinfo.WindowLayoutInfoValue;

import listeners.WindowLayoutCallback;

/**
 * Registers each activity once with the window extensions' layout component and passes its
 * layouts to the callback.
 */
public final class WindowLayoutAdapterRef implements WindowLayoutAdapterBase {
    public final WindowLayoutComponent component;
    /**
     * Keyed by Activity, whose equals is identity; each activity stays referenced here until
     * unregister() removes it.
     */
    public final Map<Activity, Consumer<WindowLayoutInfo>> listeners = new HashMap<>();
    /**
     * Volatile, so a callback set on one thread is seen when the listener runs on another; while
     * it is null, layouts are dropped.
     */
    public volatile WindowLayoutCallback callback;

    public WindowLayoutAdapterRef(WindowLayoutComponent component) {
        this.component = component;
    }

    @Override
    public void register(IBinder token, Activity activity) {
        // The component finds the window from the activity; the token only tells it is attached.
        Consumer<WindowLayoutInfo> listener = info -> {
            // Read once into a local, so the null check and the call use the same callback even if
            // setCallback() runs in between.
            WindowLayoutCallback callback = this.callback;
            if (callback != null) {
                callback.accept(activity, new WindowLayoutInfoValue(info.getDisplayFeatures()));
            }
        };
        synchronized (listeners) {
            // A second register() for the same activity returns here, so the component never holds
            // two listeners for one activity.
            if (listeners.containsKey(activity)) {
                return;
            }
            listeners.put(activity, listener);
        }
        component.addWindowLayoutInfoListener(activity, listener);
    }

    @Override
    public void unregister(Activity activity) {
        Consumer<WindowLayoutInfo> listener;
        synchronized (listeners) {
            listener = listeners.remove(activity);
        }
        // Null when the activity was never registered or was already removed; in that case the
        // component is left untouched.
        if (listener != null) {
            component.removeWindowLayoutInfoListener(listener);
        }
    }

    @Override
    public void setCallback(WindowLayoutCallback callback) {
        this.callback = callback;
    }
}
