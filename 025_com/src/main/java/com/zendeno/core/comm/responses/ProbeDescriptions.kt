package com.zendeno.core.comm.responses

import com.zendeno.agent.probe.FrontendProbeMetaData
import com.zendeno.core.snapshot.ProfilingData

/**
 * Answer to GET_PROBE_DESCRIPTIONS: the meta data of each probe by probe name, and the name of
 * each payload type.
 */
class ProbeDescriptions(val isEnabled: Boolean) : ProfilingData() {
    val metaDataMap: MutableMap<String, FrontendProbeMetaData> = LinkedHashMap()

    val typeToDescription: MutableMap<Int, String> = LinkedHashMap()

    override fun isRequest(): Boolean = false

    override fun expectsResponse(): Boolean = false
}
