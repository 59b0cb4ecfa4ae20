/*
 * Builds probe metadata from the category a subclass returns from getType, taking the name, id and
 * description from it.
 */
package com.zendeno.core.io

import com.zendeno.agent.probe.MetaDataProvider
import com.zendeno.agent.probe.ProbeMetaDataImpl
import com.zendeno.api.agent.probe.ProbeMetaData

public abstract class BaseProbe : MetaDataProvider {
    /**
     * A new metadata object is built on every read, and nothing is cached.
     */
    public override val metaData: ProbeMetaData
        get() = buildProbeInfo()

    protected abstract fun getType(): EventCategory

    public open fun buildProbeInfo(): ProbeMetaDataImpl {
        return ProbeMetaDataImpl(getType().getProbeName(), getType().getProbeId(), getType().getDescription())
    }
}
