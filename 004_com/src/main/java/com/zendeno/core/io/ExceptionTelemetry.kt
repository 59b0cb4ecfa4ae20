/*
 * Aggregates exception events for the EXCEPTION category, filling telemetry from a pair of
 * trackers supplied at construction.
 */
package com.zendeno.core.io

import com.zendeno.agent.util.collections.primitive.RequestTracker
import com.zendeno.core.recording.CommandDispatcher

class ExceptionTelemetry(
    snapshot: CommandDispatcher,
    events: List<MessageEvent>,
    private val telemetryValues: Pair<RequestTracker, RequestTracker>
) :
    EventAggregator<MessageEvent>(
        snapshot,
        events,
        EventCategory.EXCEPTION
    ) {

    /**
     * Slot 0 gets the first tracker and slot 1 the second, so data needs at least two slots. One
     * time is then recorded per entry of the second tracker, in steps of 100: a count of 3 records
     * 0, 100 and 200.
     */
    override fun fillTelemetry(times: RequestTracker, data: Array<RequestTracker>) {
        data[0] = telemetryValues.first
        data[1] = telemetryValues.second

        val c = telemetryValues.second.count()
        for (i in 0 until c) {
            times.record(i * 100)
        }
    }
}
