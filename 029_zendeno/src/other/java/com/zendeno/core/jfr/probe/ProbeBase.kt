/*
 * Base for probes. Subclasses name their ProbeType, and the default configuration is built from
 * that type's payload name, probe name and one-based index.
 */
package com.zendeno.core.jfr.probe

import com.zendeno.agent.probe.Probe
import com.zendeno.agent.probe.ProbeConfig
import com.zendeno.agent.probe.structures.ProbeMetaData

abstract class ProbeBase : Probe {

    protected abstract val eventType: ProbeType

    open fun createConfig(): ProbeConfig {
        return ProbeConfig(eventType.payloadsName, eventType.probeName, eventType.oneBasedIndex)
    }

    override fun getMetaData(): ProbeMetaData {
        return createConfig()
    }
}
