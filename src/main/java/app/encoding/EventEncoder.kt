/*
 * Encodes by taking the payload string's bytes in UTF-8, which is Kotlin's default charset for
 * toByteArray().
 */
package app.encoding

import app.event.EventData

/**
 * A transport backend: turns an event into the bytes that are sent.
 */
class EventEncoder {
    fun encode(event: EventData): ByteArray = event.payload.toByteArray()
}
