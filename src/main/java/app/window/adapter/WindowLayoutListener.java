/*
 * One lock ties lastValue and consumers together. accept() stores the new value and delivers it to
 * every consumer while holding the lock. addConsumer() replays the stored value and then adds the
 * consumer under the same lock, so a consumer added while a layout arrives gets that layout
 * exactly once.
 */
package app.window.adapter;

import android.content.Context;

import androidx.window.extensions.layout.WindowLayoutInfo;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import layoutinfo.LayoutInfoConsumer;
import layoutinfo.WindowLayoutInfoValue;

/**
 * The component listener of one Context: hands each layout to all its consumers, and the last
 * one to a consumer added later.
 */
public final class WindowLayoutListener implements Consumer<WindowLayoutInfo> {
    public final Context context;
    public final ReentrantLock lock = new ReentrantLock();
    public final Set consumers = new LinkedHashSet();
    public WindowLayoutInfoValue lastValue;

    public WindowLayoutListener(Context context) {
        this.context = context;
    }

    @Override
    public void accept(WindowLayoutInfo info) {
        lock.lock();
        try {
            lastValue = new WindowLayoutInfoValue(info.getDisplayFeatures());
            // LinkedHashSet delivers to consumers in the order they were added.
            for (Object consumer : consumers) {
                ((LayoutInfoConsumer) consumer).accept(lastValue);
            }
        } finally {
            lock.unlock();
        }
    }

    public void addConsumer(LayoutInfoConsumer consumer) {
        lock.lock();
        try {
            // Before any layout has arrived, lastValue is null and the new consumer simply waits
            // for the first accept().
            if (lastValue != null) {
                consumer.accept(lastValue);
            }
            // The set ignores a consumer that is already present, but the replay above still runs
            // again for that consumer.
            consumers.add(consumer);
        } finally {
            lock.unlock();
        }
    }
}
