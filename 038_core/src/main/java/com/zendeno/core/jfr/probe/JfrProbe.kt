package com.zendeno.core.jfr.probe

import com.zendeno.agent.probe.ProbeDefinition
import com.zendeno.agent.probe.ProbeMetaData2
import com.zendeno.api.agent.probe.ProbeMetaData

abstract class JfrProbe : ProbeDefinition {

    override fun getMetaData(): ProbeMetaData {
        return createProbe()
    }

    /**
     * Key, title and description all come from the probe type, so subclasses only choose the type.
     */
    open fun createProbe(): ProbeMetaData2 {
        return ProbeMetaData2(getType().getKey(), getType().getTitle(), getType().getDescription())
    }

    protected abstract fun getType(): ProbeType
}
