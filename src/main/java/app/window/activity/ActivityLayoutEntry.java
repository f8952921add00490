/*
 * Mutable record kept in WindowLayoutManager's list, one per addListener call.
 */
package app.window.activity;

import android.app.Activity;

import windowing.WindowContext;

import layoutinfo.LayoutInfoConsumer;
import layoutinfo.WindowLayoutInfoValue;

/**
 * 一条订阅：绑定到具体 Activity 的回调，以及最近一次回传的布局信息。
 */
public final class ActivityLayoutEntry {
    public final Activity activity;
    public final LayoutInfoConsumer consumer;
    /**
     * Starts null; WindowLayoutManager passes it to a new subscriber of the same Activity only
     * once it is set.
     */
    public WindowLayoutInfoValue layoutInfo;

    public ActivityLayoutEntry(Activity activity, WindowContext windowContext, LayoutInfoConsumer consumer) {
        this.activity = activity;
        this.consumer = consumer;
    }
}
