package com.zendeno.core.jfr2.probes

import com.zendeno.core.jfr.probe.ProbeType
import com.zendeno.core.jfr.probes.TextEvent
import com.zendeno.core.jfr2.SnapshotSession
import it.unimi.dsi.fastutil.ints.IntArrayList

/**
 * The exception probe. Its two telemetries are the per-second counters the loader collected, not
 * sums over the events.
 */
class ExceptionProbe(
    session: SnapshotSession,
    events: List<TextEvent>,
    private val counters: Pair<IntArrayList, IntArrayList>
) : Probe<TextEvent>(session, events, ProbeType.EXCEPTION) {
    override fun fillTelemetry(timeline: IntArrayList, values: Array<IntArrayList>) {
        if (values.isNotEmpty()) values[0] = counters.first
        if (values.size > 1) values[1] = counters.second
        for (i in 0 until counters.second.size) {
            timeline.add(i * 100)
        }
    }
}
