/*
 * Runs transform on the current value inside context. It throws if that value's hashCode (0 for
 * null) no longer equals c, and calls j only when the new value differs.
 */
package app.datastore

import K.O_2
import K.c_2
import P2.w_2

internal suspend fun O_2.mutateContinuation(
    context: w2.g_2,
    transform: suspend (Any?) -> Any?,
): Any? {
    val current = f(true) as c_2
    val value = w_2.o(context) { transformContinuation(transform, current) }
    val currentHash = current.b?.hashCode() ?: 0
    if (currentHash != current.c) {
        throw IllegalStateException("Data in DataStore was mutated but DataStore is only compatible with Immutable types.")
    }
    if (current.b != value) {
        j(value, true)
    }
    return value
}
