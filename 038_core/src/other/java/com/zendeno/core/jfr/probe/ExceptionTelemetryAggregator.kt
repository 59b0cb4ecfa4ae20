/*
 * Fills EXCEPTION probe telemetry from a precomputed pair of series rather than from the events.
 */
package com.zendeno.core.jfr.probe

import com.zendeno.agent.util.data.store.TelemetryData
import com.zendeno.core.jfr.Snapshot

internal class ExceptionTelemetryAggregator(snapshot: Snapshot, events: List<TextEvent>, private var telemetryValues: Pair<TelemetryData, TelemetryData>) : JfrAggregator<TextEvent>(snapshot,
    events,
    ProbeType.EXCEPTION) {
    /**
     * data needs at least two slots. times gets one point per value of second, 100 apart; for
     * example, size 3 gives 0, 100, 200.
     */
    override fun fillTelemetry(times: TelemetryData, data: Array<TelemetryData>) {
        data[0] = telemetryValues.first
        data[1] = telemetryValues.second

        for (i in 0 until telemetryValues.second.size()) {
            times.add(i * 100)
        }
    }

}
