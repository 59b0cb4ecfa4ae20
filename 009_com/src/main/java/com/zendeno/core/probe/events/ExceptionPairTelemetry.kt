/*
 * Supplies exception telemetry from a precomputed pair of counters instead of bucketing events.
 * The pair replaces series 0 and 1, and the timeline gets one point per entry of the second
 * counter, spaced 100 apart; for example, size 3 gives 0, 100 and 200.
 */
package com.zendeno.core.probe.events

import com.zendeno.agent.util.collections.primitives.TelemetryCounter
import com.zendeno.core.events.ProbeSession

internal class ExceptionPairTelemetry(
    session: ProbeSession, events: List<AbstractStringEvent>,
    private var pair: Pair<TelemetryCounter, TelemetryCounter>,
) : EventAggregator<AbstractStringEvent>(session, events, ProbeType.EXCEPTION) {

    override fun fillTelemetry(timeline: TelemetryCounter, series: Array<TelemetryCounter>) {
        series[0] = pair.first
        series[1] = pair.second
        var i = 0
        val count = pair.second.size()
        while (i < count) {
            timeline.add(i * 100)
            i++
        }
    }
}
