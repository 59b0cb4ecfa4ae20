/*
 * Aggregates events for the CLASS category. acceptEvent admits only events of kind CLASS_EVENT_ID,
 * accumulate tallies event kinds into a counter array, and the control objects given at
 * construction are returned as the summary payloads.
 */
package com.zendeno.core.io

import com.zendeno.core.events.MethodInfo2
import com.zendeno.core.recording.CommandDispatcher

class ClassEventSummary(
    snapshot: CommandDispatcher,
    events: List<TaggedEvent>,
    private val controlObjects: List<MethodInfo2>
) :
    EventAggregator<TaggedEvent>(
        snapshot,
        events,
        EventCategory.CLASS
    ) {

    override fun accumulate(event: TaggedEvent, intArray: IntArray) {
        when (event.getKind()) {
            // Slot 0 counts class events and slot 1 counts class error events; any other kind
            // leaves the array unchanged.
            ClassEventIds.CLASS_EVENT_ID -> intArray[0]++
            ClassEventIds.CLASS_ERROR_EVENT_ID -> intArray[1]++
        }
    }

    override fun getSummaryPayloads() = controlObjects
    override fun acceptEvent(event: TaggedEvent): Boolean {
        return event.getKind() == ClassEventIds.CLASS_EVENT_ID
    }
}
