/*
 * Records one garbage-collection phase per event row: gcEventOf finds the builder for the row's
 * event, and the row's name and duration become a phase entry at this instance's fixed index.
 */
package com.zendeno.core.jfr

import com.zendeno.agent.events.gc.GcPhaseEntry
import com.zendeno.core.field.accessor.EventTimes
import com.zendeno.core.field.accessor.TypedFieldAccessor
import org.openjdk.jmc.common.unit.IQuantity

internal class GcEventCollectorPhaseLambda(private val collector: GcEventCollector, private val eventAccessor: TypedFieldAccessor<IQuantity>, private val nameAccessor: TypedFieldAccessor<String>, private val eventTimes: EventTimes, private val index: Int) : (Array<Any>) -> Unit {
    override fun invoke(p1: Array<Any>) {
        val gcEventBuilder: com.zendeno.core.jfr.GcEventBuilder? = GcEventCollector.gcEventOf(collector, p1, eventAccessor);
        if(gcEventBuilder != null) {
            // A missing name becomes an empty string, so the phase is still added.
            gcEventBuilder.addPhase(GcPhaseEntry(gcEventBuilder.gcId, index, nameAccessor.get(p1) ?: "", eventTimes.getDurationNanos(p1)))
        }
    }
}
