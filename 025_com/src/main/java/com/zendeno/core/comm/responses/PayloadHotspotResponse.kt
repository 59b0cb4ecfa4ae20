package com.zendeno.core.comm.responses

import com.zendeno.agent.probe.ProbeDescriptor as ProbeId
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.snapshot.ProfilingData

/**
 * Answer to PAYLOAD_HOTSPOT_UPDATE: one hot spot per event description of a probe.
 */
class PayloadHotspotResponse(val probeName: String, val hotspots: List<Hotspot>) : ProfilingData() {
    /**
     * Total duration and number of the events with one description, and the call tree of the
     * places they were recorded at.
     */
    class Hotspot(val probe: ProbeId, val count: Int, val value: Long, val backTraces: CallTreeNode2)

    override fun isRequest(): Boolean = false

    override fun expectsResponse(): Boolean = false
}
