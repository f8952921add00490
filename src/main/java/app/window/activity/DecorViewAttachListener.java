/*
 * A one-shot listener: on the first attach it unsubscribes itself, then reads the window token and
 * passes it to the adapter's register() together with the activity.
 */
package app.window.activity;

import android.app.Activity;
import android.os.IBinder;
import android.view.View;

/**
 * Waits for the activity's decor view to be attached, then registers the activity with the
 * window token it now has, once.
 */
public final class DecorViewAttachListener implements View.OnAttachStateChangeListener {
    public final WindowLayoutAdapterBase adapter;
    public final Activity activity;

    public DecorViewAttachListener(WindowLayoutAdapterBase adapter, Activity activity) {
        this.adapter = adapter;
        this.activity = activity;
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        // Removed before anything else, so a later re-attach registers nothing. If the token is
        // null at this point, the listener is already gone and no registration follows.
        view.removeOnAttachStateChangeListener(this);
        IBinder token = activity.getWindow().getAttributes().token;
        if (token != null) {
            adapter.register(token, activity);
        }
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
    }
}
