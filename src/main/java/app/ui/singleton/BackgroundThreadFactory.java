/*
 * Threads are named background-1, background-2 and so on. The AtomicInteger keeps the numbers
 * unique even when the executor creates threads concurrently.
 */
package app.ui.singleton;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the background executor's threads: numbered, and daemon so they never keep the process
 * alive.
 */
public final class BackgroundThreadFactory implements ThreadFactory {
    private final AtomicInteger count = new AtomicInteger();

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "background-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
