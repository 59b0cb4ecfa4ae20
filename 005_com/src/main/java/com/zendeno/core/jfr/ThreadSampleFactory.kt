/*
 * Builds a ThreadSampleHandler for each event type whose schema has both a stack trace and a
 * thread. The handlers set the threadSampled flag, and produce reports that flag once rows have
 * been handled.
 */
package com.zendeno.core.jfr

import com.zendeno.core.field.accessor.EventTimes
import org.openjdk.jmc.flightrecorder.parser.ValueField

class ThreadSampleFactory(private val snapshot: SnapshotReader) : EventHandler() {

    var threadSampled: Boolean = false

    fun getThreadSampledObject(): Boolean = this.threadSampled

    override fun createHandler(
        eventType: String,
        schema: List<ValueField>,
    ): ((Array<Any?>) -> Unit)? {
        val times: EventTimes = EventTimes.createTimes(schema)
        // Event types without a stack trace or a thread get no handler.
        if (!times.hasStacktrace() || !times.hasThread()) return null
        return ThreadSampleHandler(this, times, snapshot)
    }

    override fun produce(): Any = getThreadSampledObject()
}
