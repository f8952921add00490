/*
 * Bridges consumers to a WindowLayoutComponent, sharing one WindowLayoutListener per Context. Two
 * maps kept under one lock record which listener serves a Context and which Context each consumer
 * was added for. The component is told about a listener when its Context is first seen and told to
 * drop it once its last consumer is removed.
 */
package app.window.adapter;

import android.content.Context;

import androidx.window.extensions.layout.WindowLayoutComponent;

import layoutinfo.LayoutInfoConsumer;

import layoutprovider.WindowLayoutProvider;

import windowing.WindowContext;

import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public final class WindowLayoutAdapter implements WindowLayoutProvider {
    public final WindowLayoutComponent component;
    public final ReentrantLock lock;
    /**
     * Keys are Contexts; values are the single listener registered with the component for that
     * Context.
     */
    public final LinkedHashMap listenersByContext;
    /**
     * Keys are consumers, values their Context; removeListener uses it to find the right listener.
     */
    public final LinkedHashMap contextByListener;

    public WindowLayoutAdapter(WindowLayoutComponent component) {
        this.component = component;
        this.lock = new ReentrantLock();
        this.listenersByContext = new LinkedHashMap<>();
        this.contextByListener = new LinkedHashMap<>();
    }

    @Override
    public void addListener(Context context, WindowContext windowContext, final LayoutInfoConsumer consumer) {
        lock.lock();

        try {
            WindowLayoutListener listener = (WindowLayoutListener) this.listenersByContext.get(context);
            if (listener != null) {
                listener.addConsumer(consumer);
                contextByListener.put(consumer, context);
            } else {
                // 该 Context 首次注册：新建监听器并向组件注册
                listener = new WindowLayoutListener(context);
                this.listenersByContext.put(context, listener);
                contextByListener.put(consumer, context);
                listener.addConsumer(consumer);
                // The consumer is already in the listener when the listener is handed to the
                // component.
                this.component.addWindowLayoutInfoListener(context, listener);
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void removeListener(final LayoutInfoConsumer consumer) {
        lock.lock();

        try {
            Context context = (Context) contextByListener.get(consumer);
            // A consumer that was never added, or was already removed, is ignored.
            if (context == null) {
                return;
            }

            WindowLayoutListener container = (WindowLayoutListener) listenersByContext.get(context);
            if (container == null) {
                return;
            }

            Set consumers = container.consumers;
            ReentrantLock consumerLock = container.lock;
            // The listener's own lock guards its consumer set and is taken inside the adapter
            // lock.
            consumerLock.lock();

            try {
                consumers.remove(consumer);
            } finally {
                consumerLock.unlock();
            }

            contextByListener.remove(consumer);
            // 最后一个回调移除后，向组件注销该监听器
            if (consumers.isEmpty()) {
                listenersByContext.remove(context);
                this.component.removeWindowLayoutInfoListener(container);
            }
        } finally {
            lock.unlock();
        }
    }
}
