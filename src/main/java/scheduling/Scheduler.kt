/*
 * A single-thread executor runs the tasks one at a time, in the order they were submitted.
 */
package scheduling

import java.util.concurrent.Executors

/**
 * Runs tasks one at a time on its own worker thread.
 */
class Scheduler {
    private val worker = Executors.newSingleThreadExecutor()

    fun execute(task: Runnable) = worker.execute(task)
}
