/*
 * Supplies probe metadata for the ProbeType a subclass names: createMetaData builds a ProbeConfig
 * from that type's payloads name, probe name and number, and getMetaData returns it.
 */
package com.zendeno.core.jfr.probes

import com.zendeno.agent.probe.MetaDataProvider
import com.zendeno.agent.probe.ProbeConfig
import com.zendeno.api.agent.probe.ProbeMetaData

abstract class BaseMetaProvider : MetaDataProvider {
    protected abstract val probeType: ProbeType

    open fun createMetaData() = ProbeConfig(probeType.payloadsName, probeType.probeName, probeType.getNumber())

    override fun getMetaData(): ProbeMetaData = createMetaData()
}
