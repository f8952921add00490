/*
 * Lazily created process-wide holder for one BackgroundExecutor, which is built together with the
 * holder.
 */
package app.ui.singleton;

import tasks.RuntimeBase;

public final class AppExecutorHolder extends RuntimeBase {
    /**
     * volatile lets the unlocked check in getInstance see a fully constructed instance.
     */
    public static volatile AppExecutorHolder executorHolder;
    public final BackgroundExecutor executor = new BackgroundExecutor();

    public AppExecutorHolder() {
    }

    // 双重检查加锁的单例
    public static AppExecutorHolder getInstance() {
        if (executorHolder != null) {
            return executorHolder;
        }
        synchronized (AppExecutorHolder.class) {
            if (executorHolder == null) {
                executorHolder = new AppExecutorHolder();
            }
        }
        return executorHolder;
    }
}
