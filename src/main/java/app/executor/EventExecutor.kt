/*
 * A thin wrapper: schedule() hands each task straight to the given Executor.
 */
package app.executor

import java.util.concurrent.Executor

/**
 * Schedules event work on [executor].
 */
class EventExecutor(private val executor: Executor) {
    fun schedule(task: Runnable) = executor.execute(task)
}
