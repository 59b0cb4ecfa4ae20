/*
 * Aggregates class events for the CLASS probe. Loads are counted into slot 0 and unloads into slot
 * 1, and the control objects it was given are handed back.
 */
package com.zendeno.core.jfr.probe

import com.zendeno.core.model.ControlObject
import com.zendeno.core.jfr.Snapshot

internal class ClassLoadAggregator(snapshot: Snapshot, events: List<ContextEvent>, private val controlObjects:
                           List<ControlObject>) : JfrAggregator<ContextEvent>(snapshot,
    events,
    ProbeType.CLASS){
    /**
     * Kinds other than 10 and 11, such as 12, leave both counts unchanged.
     */
    override fun countEvent(event: ContextEvent, intArray: IntArray) {
        when ( event.kind ) {
            10 -> ++intArray[0]
            11 -> ++intArray[1]
        }
    }

    override fun getControlObjects(): List<ControlObject> {
        return controlObjects
    }

    /**
     * Only kind 10 counts as a class load; 11 and every other kind give false.
     */
    override fun isClassLoad(event: ContextEvent): Boolean {
        val loadForLock = when ( event.kind ) {
            10 -> 0
            11 -> 1
            else -> -1
        }

        return loadForLock == 0
    }
}
