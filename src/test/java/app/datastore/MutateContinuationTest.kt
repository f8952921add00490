/*
 * Exercises mutateContinuation on O_2 stores with three transforms: one that returns an equal
 * list, one that returns a changed list, and one that mutates the list it was given.
 */
package app.datastore

import K.O_2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MutateContinuationTest {
    @Test
    fun writesOnlyChangedValuesAndRejectsInPlaceMutation() = runBlocking {
        val store = O_2(listOf(1))
        assertEquals(listOf(1), store.mutateContinuation(Dispatchers.Default) { listOf(1) })
        // Returning an equal list is expected to keep g().a() at 0; the different list below is
        // expected to raise it to 1.
        assertEquals(0, store.g().a())
        store.mutateContinuation(Dispatchers.Default) { listOf(2) }
        assertEquals(listOf(2), store.i())
        assertEquals(1, store.g().a())

        val mutable = O_2(mutableListOf(1))
        // assertThrows takes a plain block, so the call is wrapped in its own runBlocking.
        assertThrows(IllegalStateException::class.java) {
            runBlocking { mutable.mutateContinuation(Dispatchers.Default) { (it as MutableList<Int>).apply { add(2) } } }
        }
        // The throwing call is expected to leave g().a() at 0 as well.
        assertEquals(0, mutable.g().a())
    }
}
