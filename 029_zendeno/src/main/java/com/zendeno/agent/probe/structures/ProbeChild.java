/*
 * Probe that carries its own metadata while keeping a reference to the probe it was derived from,
 * which getBase returns.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.ProbeBase;

public class ProbeChild extends ProbeBase {
    private ProbeMetaData metaData;
    private final ProbeBase base;

    public ProbeChild(ProbeMetaData metaData, ProbeBase base) {
        this.metaData = metaData;
        this.base = base;
    }

    @Override
    public ProbeMetaData getMetaData() {
        return metaData;
    }

    public ProbeBase getBase() {
        return base;
    }
}
