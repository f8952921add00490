package app.executor

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Schedules event work on [executor], a worker thread of its own unless one is given.
 */
class EventExecutor(private val executor: Executor = Executors.newSingleThreadExecutor()) {
    fun schedule(task: Runnable) = executor.execute(task)
}
