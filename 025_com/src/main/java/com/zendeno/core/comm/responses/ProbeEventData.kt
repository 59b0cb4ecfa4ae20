package com.zendeno.core.comm.responses

import com.zendeno.core.jfr.probes.TimedProbeEvent
import com.zendeno.core.snapshot.ProfilingData

/**
 * Answer to GET_PROBE_EVENT_DATA: the recorded events of one probe. controlObjects are the
 * objects the events refer to by control object id.
 */
class ProbeEventData(
    val probeName: String,
    val events: List<TimedProbeEvent>,
    val controlObjects: List<Any>
) : ProfilingData() {
    override fun isRequest(): Boolean = false

    override fun expectsResponse(): Boolean = false
}
