package app.event

/**
 * One event waiting to be sent: the [context] it goes through and its encoded [payload].
 */
class PendingEvent(val context: TransportContext, val payload: ByteArray)
