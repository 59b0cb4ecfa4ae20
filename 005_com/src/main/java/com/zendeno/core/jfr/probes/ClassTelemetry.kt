/*
 * Aggregates class control-object events. An event with type id 10 (LoadEvent) increments slot 0,
 * and type id 11 (DefineEvent) increments slot 1; other ids are ignored. accepts admits only type
 * 10, and the summary items are the given sources.
 */
package com.zendeno.core.jfr.probes

import com.zendeno.core.jfr.RequestDispatcher
import com.zendeno.core.heap2.ProbedObject

class ClassTelemetry(
    requestDispatcher: RequestDispatcher,
    events: List<ControlObjectEvent>,
    private val sources: List<ProbedObject>
) : EventAggregator<ControlObjectEvent>(requestDispatcher, events, ProbeType.CLASS) {
    override fun accumulate(event: ControlObjectEvent, counts: IntArray) {
        when (event.getTypeId()) {
            10 -> counts[0]++
            11 -> counts[1]++
        }
    }

    override fun getSummaryItems(): List<ProbedObject> = sources

    override fun accepts(event: ControlObjectEvent): Boolean =
        event.getTypeId() == 10
}
