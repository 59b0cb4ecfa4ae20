package com.zendeno.agent.probe.structures;

import com.zendeno.api.agent.probe.Probe;
import com.zendeno.api.agent.probe.ProbeMetaData;

/**
 * Stands for a probe that is known only by its meta data, as read back from a snapshot or from the
 * agent, so that a context can be made for it.
 */
public class MetaDataHolder implements Probe {

    private final ProbeMetaData metaData;

    public MetaDataHolder(ProbeMetaData metaData) {
        this.metaData = metaData;
    }

    public ProbeMetaData getMetaData() {
        return metaData;
    }
}
