/*
 * Applies transform to the b field of data and returns whatever it yields.
 */
package app.datastore

import K.c_2

internal suspend fun transformContinuation(
    transform: suspend (Any?) -> Any?,
    data: c_2,
) = transform(data.b)
