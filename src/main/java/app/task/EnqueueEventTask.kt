/*
 * Building the task does nothing by itself. Only run() adds a PendingEvent, pairing the context
 * with its already encoded bytes, to runtime.pending.
 */
package app.task

import app.event.PendingEvent
import app.event.TransportContext

/**
 * The scheduled hand-over of one encoded event ([payload]) for [context]. Running it puts the event
 * in the runtime's queue of events waiting to be sent.
 */
class EnqueueEventTask(
    val runtime: TransportRuntime,
    val context: TransportContext,
    val payload: ByteArray,
) : Runnable {
    override fun run() {
        runtime.pending.add(PendingEvent(context, payload))
    }
}
