/*
 * Base for JFR-backed probes. getMetaData returns a new object from createProbe, seeded with the
 * names and index of the subclass's ProbeType. Subclasses call super and then configure the
 * result.
 */
package com.zendeno.core.jfr.probe

import com.zendeno.agent.probe.MetaDataProvider
import com.zendeno.agent.probe.FrontendProbeMetaData as ProbeMetaData2
import com.zendeno.agent.probe.structures.ProbeMetaData

abstract class JfrProbe : MetaDataProvider {

    override fun getMetaData(): ProbeMetaData {
        return createProbe()
    }

    open fun createProbe(): ProbeMetaData2 {
        return ProbeMetaData2(getType().payloadsName, getType().probeName, getType().oneBasedIndex)
    }

    protected abstract fun getType(): ProbeType
}
