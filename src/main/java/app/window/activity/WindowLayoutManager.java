/*
 * Keeps per-Activity window-layout subscriptions on top of an adapter and registers each Activity
 * with it only for its first subscription. addListener and removeListener both run under one
 * static lock. Adding appends an entry and then either registers the Activity (directly when its
 * window has a token, otherwise through a DecorViewAttachListener) or gives the new entry the
 * layout info cached on that Activity's oldest entry. Removing drops every entry with the given
 * consumer and unregisters each Activity left with none. Callers without an Activity context, or a
 * manager without an adapter, receive an empty layout value.
 */
package app.window.activity;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import listeners.WindowLayoutCallback;

import windowing.WindowContext;

import layoutinfo.LayoutInfoConsumer;
import layoutinfo.WindowLayoutInfoValue;

import layoutprovider.WindowLayoutProvider;

import values.EmptyValue;

/**
 * 按 Activity 管理窗口布局信息的订阅：同一 Activity 只向适配器注册一次，
 * 之后的订阅复用已缓存的布局信息。
 */
public final class WindowLayoutManager implements WindowLayoutProvider {

    /**
     * May be null; then addListener answers with an empty value and removeListener does nothing.
     */
    public final WindowLayoutAdapterBase adapter;

    public final CopyOnWriteArrayList entries;

    /**
     * Static, so all instances share it.
     */
    public static final ReentrantLock instanceLock = new ReentrantLock();

    public static volatile WindowLayoutManager instance;

    public WindowLayoutManager(WindowLayoutAdapterRef adapter) {
        this.adapter = adapter;
        this.entries = new CopyOnWriteArrayList();
        if (adapter != null) {
            // A null adapter gets no callback, and every later call takes the no-adapter path.
            adapter.setCallback(new WindowLayoutCallback(this));
        }
    }

    @Override
    public void addListener(Context context, WindowContext windowContext, LayoutInfoConsumer consumer) {
        // Any Context that is not an Activity skips the lock and gets the empty value at the end.
        Activity activity = context instanceof Activity ? (Activity) context : null;
        boolean handled = false;
        if (activity != null) {
            instanceLock.lock();

            try {
                // Returning here still runs the finally block, so the lock is released and the
                // final empty-value call is skipped, leaving exactly one reply.
                if (adapter == null) {
                    consumer.accept(new WindowLayoutInfoValue(EmptyValue.INSTANCE));
                    return;
                }
                boolean containsActivity = false;
                // containsActivity must be computed before the new entry is added, or the new
                // entry itself would always match.
                if (entries == null || !entries.isEmpty()) {
                    Iterator entryIter = entries.iterator();
                    while (entryIter.hasNext()) {
                        ActivityLayoutEntry entry = (ActivityLayoutEntry) entryIter.next();
                        if (entry.activity.equals(activity)) {
                            containsActivity = true;
                            break;
                        }
                    }
                }

                ActivityLayoutEntry newEntry = new ActivityLayoutEntry(activity, windowContext, consumer);
                entries.add(newEntry);
                if (containsActivity) {
                    // 该 Activity 已注册过：复用它第一条订阅缓存的布局信息
                    Iterator firstIter = entries.iterator();
                    Object firstEntry;
                    // Because the Activity was already present, this search stops at its oldest
                    // entry, never the one just appended.
                    while (true) {
                        if (!firstIter.hasNext()) {
                            firstEntry = null;
                            break;
                        }
                        firstEntry = firstIter.next();
                        if (activity.equals(((ActivityLayoutEntry) firstEntry).activity)) {
                            break;
                        }
                    }

                    ActivityLayoutEntry cacheHit = (ActivityLayoutEntry) firstEntry;
                    WindowLayoutInfoValue layoutInfo = null;
                    if (cacheHit != null) {
                        layoutInfo = cacheHit.layoutInfo;
                    }
                    // If the oldest entry has not received layout info yet, nothing is delivered
                    // now and the new entry stays null.
                    if (layoutInfo != null) {
                        newEntry.layoutInfo = layoutInfo;
                        newEntry.consumer.accept(layoutInfo);
                    }
                } else {
                    // 首次绑定该 Activity：已有窗口 token 时直接注册，否则等 DecorView 挂载后再注册
                    IBinder windowToken = null;
                    Window window = activity.getWindow();
                    if (window != null) {
                        WindowManager.LayoutParams attrs = window.getAttributes();
                        if (attrs != null) {
                            windowToken = attrs.token;
                        }
                    }
                    if (windowToken != null) {
                        adapter.register(windowToken, activity);
                    } else {
                        DecorViewAttachListener listener = new DecorViewAttachListener(adapter, activity);
                        activity.getWindow().getDecorView().addOnAttachStateChangeListener(listener);
                    }
                }
            } finally {
                instanceLock.unlock();
            }
            handled = true;
        }

        if (!handled) {
            consumer.accept(new WindowLayoutInfoValue(EmptyValue.INSTANCE));
        }
    }

    @Override
    public void removeListener(final LayoutInfoConsumer consumer) {
        instanceLock.lock();
        try {
            if (this.adapter == null) {
                return;
            }
            ArrayList removedEntries = new ArrayList();
            Iterator entryIter = this.entries.iterator();
            Object nextEntry;
            while (entryIter.hasNext()) {
                nextEntry = entryIter.next();
                // Consumers are matched by identity, so an equal but different consumer object is
                // not removed.
                if (((ActivityLayoutEntry) nextEntry).consumer == consumer) {
                    removedEntries.add(nextEntry);
                }
            }
            // Removal happens before the still-used check, so the removed entries cannot count as
            // remaining users.
            entries.removeAll(removedEntries);
            Iterator removedIter = removedEntries.iterator();
            while (removedIter.hasNext()) {
                nextEntry = removedIter.next();
                Activity entryActivity = ((ActivityLayoutEntry) nextEntry).activity;
                // Example: Activity A has entries for consumers c1 and c2; removing c1 leaves c2's
                // entry, stillUsed becomes true and A stays registered.
                boolean stillUsed = false;
                if (entries != null) {
                    if (!entries.isEmpty()) {
                        Iterator remainingIter = entries.iterator();
                        while (remainingIter.hasNext()) {
                            Activity activity = ((ActivityLayoutEntry) remainingIter.next()).activity;
                            if (activity.equals(entryActivity)) {
                                stillUsed = true;
                                break;
                            }
                        }
                    }
                }
                // 该 Activity 已没有订阅时，从适配器注销
                if (!stillUsed) {
                    // Runs once per removed entry, so a consumer subscribed twice to the same
                    // Activity causes two unregister calls for it.
                    if (adapter != null) {
                        adapter.unregister(entryActivity);
                    }
                }
            }
        } finally {
            instanceLock.unlock();
        }
    }

}
