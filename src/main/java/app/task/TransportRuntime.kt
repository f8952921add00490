/*
 * Shared state for sending events: the encoder registry keyed by backend name, the executor for
 * deferred work, and a queue that scheduled tasks fill.
 */
package app.task

import app.encoding.EventEncoder
import app.event.PendingEvent
import app.executor.EventExecutor
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.logging.Logger

/**
 * Encodes events through the backends registered by name, scheduling the work on [executor];
 * [pending] keeps the events waiting to be sent.
 */
class TransportRuntime(
    val backendRegistry: Map<String, EventEncoder>,
    val executor: EventExecutor,
) {
    /**
     * A concurrent queue, so tasks on executor threads can add to it while others read, with no
     * locks.
     */
    val pending: Queue<PendingEvent> = ConcurrentLinkedQueue()

    companion object {
        val logger: Logger = Logger.getLogger("TransportRuntime")
    }
}
