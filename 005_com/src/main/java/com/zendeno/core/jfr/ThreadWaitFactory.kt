/*
 * Creates a ThreadWaitHandler per event type for one thread status, wrapping the inner per-row
 * handler returned by handlerFactory. The handlers set sampled whenever they record a stack, and
 * produce reports it.
 */
package com.zendeno.core.jfr

import com.zendeno.core.field.accessor.EventTimes
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.model.ThreadStatus2
import org.openjdk.jmc.flightrecorder.parser.ValueField

class ThreadWaitFactory(
    private val handlerFactory: (String, List<ValueField>) -> ((Array<Any?>, CallTreeNode2?, AbstractSampler, Long, Long) -> Unit),
    private val snapshot: SnapshotReader,
    private val status: ThreadStatus2,
) : EventHandler() {

    var sampled = false

    override fun createHandler(
        eventType: String,
        schema: List<ValueField>,
    ): ((Array<Any?>) -> Unit)? {
        val times: EventTimes = EventTimes.createTimes(schema)
        // The inner handler is built before the schema check, so handlerFactory runs even when
        // this method returns null.
        val inner = handlerFactory(eventType, schema)
        if (!times.hasThread() || !times.hasEndTime()) return null
        return ThreadWaitHandler(
            times = times,
            factory = this,
            snapshot = snapshot,
            status = status,
            handler = inner,
        )
    }

    override fun produce(): Any {
        return getSampledObject()
    }

    fun getSampledObject(): Boolean {
        return this.sampled
    }
}
