/*
 * Extends AbstractRequest2 with a name, a timeout in milliseconds, and a probe source held either
 * as a ProbeConfig or as a ViewFilter. These fields are written after the superclass fields.
 * Setters return this, so a request can be built in one chain. readFrom always throws
 * UnsupportedOperationException.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.agent.comm.AgentEvent;
import com.zendeno.agent.comm.DataCursor;
import com.zendeno.agent.probe.config.ProbeConfig;
import com.zendeno.agent.probe.config.ProbeSource;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.model.ViewFilter;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public class ProbeRequest2 extends AbstractRequest2<ProbeRequest2> {

    private final String name;
    private final int timeoutMillis;
    private ProbeConfig probeConfig;
    private ViewFilter probe;

    public ProbeRequest2(AggregationLevel aggregationLevel, Set<ThreadRecord> selectedThreads, CallTreeScope selection, String name, List<ObjectLocation> filters, boolean useDefaultTimeout) {
        // When useDefaultTimeout is true the timeout is 10 * 1000 = 10000 milliseconds, and when
        // it is false the timeout is 0. No selected node is passed.
        this(aggregationLevel, selectedThreads, selection, name, filters, null, useDefaultTimeout ? 10 * 1000 : 0);
    }

    public ProbeRequest2(AggregationLevel aggregationLevel, Set<ThreadRecord> selectedThreads, CallTreeScope selection, String name, List<ObjectLocation> filters, CallTreeNode2 selectedNode, int timeoutMillis) {
        // The fourth superclass argument is always null from this class.
        super(aggregationLevel, selectedThreads, selectedNode, null, selection, filters);
        this.name = name;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Picks the setter by runtime type, and any other type throws IllegalArgumentException naming
     * the class. Null matches neither instanceof test, so getClass throws NullPointerException.
     * Only one of the two fields is set, and a value set earlier in the other field stays.
     */
    public ProbeRequest2 setProbeSource(ProbeSource probeSource) {
        if (probeSource instanceof ProbeConfig) {
            setProbeConfig((ProbeConfig) probeSource);
        } else if (probeSource instanceof ViewFilter) {
            setProbe((ViewFilter) probeSource);
        } else {
            throw new IllegalArgumentException(probeSource.getClass().getName());
        }
        return this;
    }

    public ProbeRequest2 setProbeConfig(ProbeConfig probeConfig) {
        this.probeConfig = probeConfig;
        return this;
    }

    public ProbeRequest2 setProbe(ViewFilter probe) {
        this.probe = probe;
        return this;
    }

    @Override
    public void writeTo(DataCursor dataCursor, int version) throws IOException {
        // Superclass fields come first, then the timeout, the name, the probe configuration and
        // the nullable probe, in that fixed order.
        super.writeTo(dataCursor, version);
        dataCursor.writeInt(timeoutMillis);
        dataCursor.writeUTF(name);
        ProbeConfig.write(dataCursor, probeConfig);
        ViewFilter.writeNullable(probe, dataCursor);
    }

    @Override
    public void readFrom(AgentEvent event, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    public String getName() {
        return name;
    }

    public ProbeConfig getProbeConfig() {
        return probeConfig;
    }

    public ViewFilter getProbe() {
        return probe;
    }
}
