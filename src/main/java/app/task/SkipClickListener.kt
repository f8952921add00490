package app.task

import app.event.TransportContext

/**
 * The scheduled sending of one encoded event ([payload]) for [context]; kind 0 is the only kind
 * built. No transport backend is part of this program, so running it sends nothing.
 */
class SkipClickListener(
    val runtime: TransportRuntime,
    val context: TransportContext,
    val payload: ByteArray,
    val kind: Int,
) : Runnable {
    override fun run() {
    }
}
