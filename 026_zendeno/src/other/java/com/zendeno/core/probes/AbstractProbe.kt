/*
 * Gives a probe its metadata from its probeType: the label, name and id are wrapped in a
 * FrontendProbeMetaData, which getMetaData returns for MetaDataProvider.
 */
package com.zendeno.core.probes

import com.zendeno.agent.probe.MetaDataProvider
import com.zendeno.agent.probe.FrontendProbeMetaData
import com.zendeno.agent.probe.structures.ProbeMetaData

abstract class AbstractProbe : MetaDataProvider {

    protected abstract val probeType: ProbeType

    fun createMetaData(): FrontendProbeMetaData {
        return FrontendProbeMetaData(probeType.label, probeType.getName(), probeType.getId())
    }

    override fun getMetaData(): ProbeMetaData {
        return createMetaData()
    }
}
