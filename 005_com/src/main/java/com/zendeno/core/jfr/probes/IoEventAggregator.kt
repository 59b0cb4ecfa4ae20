/*
 * Feeds I/O telemetry: an event with type id 11 increments slot 0 and adds its size to slot 2,
 * while any other type id uses slots 1 and 3.
 */
package com.zendeno.core.jfr.probes

import com.zendeno.core.jfr.RequestDispatcher

class IoEventAggregator(
    profile: RequestDispatcher, events: List<IoProbeEvent>,
    probeType: ProbeType
) : EventAggregator<IoProbeEvent>(profile, events, probeType) {
    override fun accumulate(event: IoProbeEvent, counts: IntArray) {
        val offset = if (event.getTypeId() == 11) 0 else 1
        counts[0 + offset]++
        counts[2 + offset] += event.size
    }
}
