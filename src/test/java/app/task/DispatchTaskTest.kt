/*
 * Runs DispatchTask against a runtime whose executor only records tasks, so the test decides when
 * scheduled work runs. It also collects the runtime logger's messages to catch the warning for an
 * unknown backend.
 */
package app.task

import app.encoding.EventEncoder
import app.event.EventData
import app.event.TransportContext
import app.executor.EventExecutor
import java.util.logging.Handler
import java.util.logging.LogRecord
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DispatchTaskTest {
    @Test
    fun queuesEncodedEventForRegisteredBackendAndOnlyLogsOtherwise() {
        val scheduled = ArrayList<Runnable>()
        val runtime = TransportRuntime(mapOf("cct" to EventEncoder()), EventExecutor { scheduled.add(it) })
        val warnings = ArrayList<String>()
        TransportRuntime.logger.addHandler(object : Handler() {
            override fun publish(record: LogRecord) { warnings.add(record.message) }
            override fun flush() {}
            override fun close() {}
        })

        DispatchTask(runtime, TransportContext("cct"), null, EventData("opened")).run()
        // Nothing is queued until the scheduled task runs; the dispatch itself only schedules it.
        assertEquals(0, runtime.pending.size)
        scheduled.single().run()
        val event = runtime.pending.single()
        assertEquals("cct", event.context.name)
        // EventEncoder turns the payload into its UTF-8 bytes, so the queued bytes equal
        // "opened".toByteArray().
        assertArrayEquals("opened".toByteArray(), event.payload)
        assertEquals(0, warnings.size)

        DispatchTask(runtime, TransportContext("missing"), null, EventData("opened")).run()
        // For an unregistered name, nothing new is scheduled or queued; the only trace is the
        // exact warning text.
        assertEquals(1, scheduled.size)
        assertEquals(1, runtime.pending.size)
        assertEquals(listOf("Transport backend 'missing' is not registered"), warnings)
    }
}
