/*
 * Records that thread start events were seen, and adds each event's stack with weight 1 under the
 * start node of the thread that started.
 */
package com.zendeno.core.events

import com.zendeno.core.gc.reader.EventValueSetAccessor
import org.openjdk.jmc.flightrecorder.parser.ValueField

class ThreadStartHandler(private val loader: SnapshotLoader) : Collector<Boolean>() {

    var isActive: Boolean = false

    override fun filter(s: String, list: List<ValueField>): ((Array<Any?>) -> Unit)? {
        val valueSetAccessor = EventValueSetAccessor.create(list)
        return if (valueSetAccessor.hasStackTrace() && valueSetAccessor.hasThread()) {
            { values ->
                isActive = true
                val thread = valueSetAccessor.thread(values)
                if (thread != null) {
                    val node = loader.threadState(thread).startNode()
                    loader.buildStackNode(valueSetAccessor.stackTrace(values), node, 1L, 0, false, null)
                }
            }
        } else null
    }

    override fun getValue(): Boolean {
        return isActive
    }

}
