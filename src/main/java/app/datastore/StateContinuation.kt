/*
 * Builds c_2 from i(): its hashCode (0 for null), a version from g().a() or fallbackVersion, then
 * the value.
 */
package app.datastore

import K.O_2
import K.c_2

internal suspend fun O_2.stateContinuation(
    fetchVersion: Boolean,
    fallbackVersion: Int,
): c_2 {
    val value = i()
    return c_2(value?.hashCode() ?: 0, if (!fetchVersion) fallbackVersion else g().a(), value)
}
