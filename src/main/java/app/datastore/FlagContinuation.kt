/*
 * Wraps the result of f in s2.c_2; any throwable becomes c0_2 carrying g().a() when fetchVersion
 * is true, else fallbackVersion.
 */
package app.datastore

import K.O_2
import K.c0_2
import K.k0_2

internal suspend fun O_2.flagContinuation(
    fetchVersion: Boolean,
    fallbackVersion: Int,
): s2.c_2 {
    return try {
        val result = f(fetchVersion) as k0_2
        s2.c_2(result, fetchVersion)
    } catch (e: Throwable) {
        val version = if (fetchVersion) g().a() else fallbackVersion
        s2.c_2(c0_2(version, e), fetchVersion)
    }
}
