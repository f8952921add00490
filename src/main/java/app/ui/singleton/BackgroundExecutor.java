/*
 * Wraps a fixed pool of four threads made by BackgroundThreadFactory.
 */
package app.ui.singleton;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tasks.RuntimeBase;

public final class BackgroundExecutor extends RuntimeBase {
    public final Object lock = new Object();
    public final ExecutorService executor;
    /**
     * Tasks beyond four wait in the pool's unbounded queue rather than starting new threads.
     */
    private static final int THREAD_POOL_SIZE = 4;

    public BackgroundExecutor() {
        this.executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE, new BackgroundThreadFactory());
    }
}
