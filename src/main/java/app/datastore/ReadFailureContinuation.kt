/*
 * Returns f(true) or, on any throwable, c0_2 with g().a(), always tagged true.
 */
package app.datastore

import K.O_2
import K.c0_2
import K.k0_2

internal suspend fun O_2.readFailureContinuation(): s2.c_2 {
    val result = try {
        f(true) as k0_2
    } catch (e: Throwable) {
        c0_2(g().a(), e)
    }
    return s2.c_2(result, true)
}
