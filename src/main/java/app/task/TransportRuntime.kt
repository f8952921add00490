package app.task

import app.encoding.EventEncoder
import app.executor.EventExecutor
import java.util.logging.Logger

/**
 * Sends events through the backends registered by name, scheduling the work on [executor].
 */
class TransportRuntime(
    val backendRegistry: Map<String, EventEncoder>,
    val executor: EventExecutor,
) {
    companion object {
        val logger: Logger = Logger.getLogger("TransportRuntime")
    }
}
