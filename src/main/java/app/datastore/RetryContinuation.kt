/*
 * Returns h.i() if it is an a0_2; otherwise calls h(), giving c0_2(-1, error) on failure, else
 * e(false).
 */
package app.datastore

import K.O_2
import K.a0_2
import K.c0_2
import K.k0_2

internal suspend fun O_2.retryContinuation(): Any? {
    if (h.i() is a0_2) {
        return h.i()
    }
    try {
        h()
    } catch (e: Throwable) {
        return c0_2(-1, e)
    }
    return e(false) as k0_2
}
