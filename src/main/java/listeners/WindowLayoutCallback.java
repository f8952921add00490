/*
 * Fans one activity's new layout out to the manager's subscription entries, matching each entry to
 * the activity with equals.
 */
package listeners;

import android.app.Activity;

import app.window.activity.ActivityLayoutEntry;
import app.window.activity.WindowLayoutManager;

import layoutinfo.WindowLayoutInfoValue;

/**
 * Hands a new layout of an activity to every subscription of that activity, keeping it on the
 * entry for later subscribers.
 */
public final class WindowLayoutCallback {
    public final WindowLayoutManager manager;

    public WindowLayoutCallback(WindowLayoutManager manager) {
        this.manager = manager;
    }

    public void accept(Activity activity, WindowLayoutInfoValue layoutInfo) {
        // Every entry for this activity is updated, so several subscriptions of one activity each
        // receive the layout. With no matching entry, nothing happens.
        for (Object next : manager.entries) {
            ActivityLayoutEntry entry = (ActivityLayoutEntry) next;
            if (entry.activity.equals(activity)) {
                // Stored before delivery, so the entry already holds the value its consumer is
                // given.
                entry.layoutInfo = layoutInfo;
                entry.consumer.accept(layoutInfo);
            }
        }
    }
}
