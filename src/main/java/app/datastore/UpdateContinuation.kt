/*
 * Fills both refs from i() and g().a(); on b_2, the version instead comes from passing
 * data.element to j.
 */
package app.datastore

import K.O_2
import K.b_2
import kotlin.jvm.internal.Ref

internal suspend fun O_2.updateContinuation(
    data: Ref.ObjectRef<Any?>,
    version: Ref.IntRef,
) {
    try {
        data.element = i()
        version.element = g().a()
    } catch (e: b_2) {
        version.element = j(data.element, true)
    }
}
