package com.zendeno.core.jfr2.probes

import com.zendeno.core.jfr.probe.ProbeType
import com.zendeno.core.jfr.probes.IoProbeEvent
import com.zendeno.core.jfr2.SnapshotSession

/**
 * The socket or file probe: I/O events with the number of bytes read or written.
 */
class ProbeCollector(
    session: SnapshotSession,
    events: List<IoProbeEvent>,
    type: ProbeType
) : Probe<IoProbeEvent>(session, events, type) {
    /**
     * Reads (type 11) go to slots 0 and 2, writes to 1 and 3: operation counts first, then bytes.
     */
    override fun accumulate(event: IoProbeEvent, counts: IntArray) {
        val offset = if (event.getTypeId() == 11) 0 else 1
        counts[0 + offset]++
        counts[2 + offset] += event.getSize()
    }
}
