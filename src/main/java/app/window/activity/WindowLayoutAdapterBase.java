/*
 * An interface with no state. Each implementation decides how register and unregister reach the
 * platform, and setCallback chooses where layouts are delivered.
 */
package app.window.activity;

import android.app.Activity;
import android.os.IBinder;

import listeners.WindowLayoutCallback;

/**
 * A sidecar-style source of window layouts: activities are registered once their window has a
 * token, and every layout of a registered activity goes to the callback.
 */
public interface WindowLayoutAdapterBase {
    void register(IBinder token, Activity activity);

    void unregister(Activity activity);

    void setCallback(WindowLayoutCallback callback);
}
