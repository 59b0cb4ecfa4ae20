/*
 * Holds the probe data state of one collector: call tree payload maps, telemetry, merger and
 * descriptor tables, gc data, output buffers and a registry of probe interceptor contexts keyed by
 * name. The registry is copy-on-write: each change builds a fresh HashMap, and setMap publishes it
 * through volatile fields together with an array of its values, so getProbeContext and loops over
 * allContexts read without a lock. addProbeContext and removeScriptProbes are synchronized, so two
 * changes never start from the same old map.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.complexity.ComplexityRecord;
import com.zendeno.agent.gc.GcDataProvider;
import com.zendeno.agent.gc.GcDataProviders;
import com.zendeno.agent.probe.interceptor.ProbeInterceptorContext;
import com.zendeno.agent.probe.structures.CallTreePayloads;
import com.zendeno.agent.util.support.collections.IntHashMap;
import com.zendeno.agent.util.support.collections.LongHashSet;
import com.zendeno.agent.util.support.collections.LongSet;
import com.zendeno.agent.util.support.collections.ProbeCallback;
import com.zendeno.agent.util.support.collections.TelemetryRecord;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JavaCollector {
    public Map<Integer, CallTreePayloads> callTreePayloadMap;
    public LongSet transmittedProbeCallTrees = new LongHashSet();

    public final TelemetryRecord telemetryTimes = new TelemetryRecord();
    public PayloadMerger payloadMerger = new PayloadMerger();
    public final ProbeCallback<Probe> lastUsedDescriptors = new IntHashMap<Probe>();
    public volatile List<ComplexityRecord> complexityData = new ArrayList<ComplexityRecord>();

    public GcDataProvider gcDataProvider = GcDataProviders.create();

    // EventRecorders and MetaData for each definition
    private volatile Map<String, ProbeInterceptorContext> nameToProbeContext = new HashMap<String, ProbeInterceptorContext>();
    /**
     * Array of the registry's values, replaced on each setMap; it starts empty.
     */
    public volatile ProbeInterceptorContext[] allContexts = new ProbeInterceptorContext[0];
    /**
     * Set from the constructor's probePayloadsFinal argument and cleared by removeScriptProbes.
     */
    public volatile boolean interceptorMapComplete;

    public final ByteArrayOutputStream bos = new ByteArrayOutputStream();
    public final DataOutputStream dos = new DataOutputStream(bos);

    public String tempFileName;

    private PayloadHotspots payloadHotspots;

    /**
     * Starts with room for 1500 bytes and grows as needed.
     */
    public final ByteArrayOutputStream offlineBos = new ByteArrayOutputStream(1500);
    public final DataOutputStream offlineDos = new DataOutputStream(offlineBos);

    public JavaCollector(Map<Integer, CallTreePayloads> probeCallTreeToPayloadList,
                         boolean probePayloadsFinal) {
        this.callTreePayloadMap = probeCallTreeToPayloadList;
        this.interceptorMapComplete = probePayloadsFinal;
    }

    public Map<Integer, CallTreePayloads> getCallTreePayloadMap() {
        return callTreePayloadMap;
    }

    /**
     * Replaces the whole registry; when two contexts share a name, the later one wins.
     */
    public void initProbes(Collection<ProbeInterceptorContext> probeContexts) {
        Map<String, ProbeInterceptorContext> map = new HashMap<String, ProbeInterceptorContext>();
        for (ProbeInterceptorContext probeContext : probeContexts) {
            map.put(probeContext.getName(), probeContext);
        }
        setMap(map);
    }

    private void setMap(Map<String, ProbeInterceptorContext> map) {
        nameToProbeContext = map;
        allContexts = nameToProbeContext.values().toArray(new ProbeInterceptorContext[0]);
    }

    public synchronized void addProbeContext(ProbeInterceptorContext probeContext) {
        // The current map is copied, so readers holding the old map never see it change.
        HashMap<String, ProbeInterceptorContext> map = new HashMap<String, ProbeInterceptorContext>(nameToProbeContext);
        map.put(probeContext.getName(), probeContext);
        setMap(map);
    }

    public ProbeInterceptorContext getProbeContext(String name) {
        return nameToProbeContext.get(name);
    }

    public synchronized void removeScriptProbes() {
        interceptorMapComplete = false;
        Map<String, ProbeInterceptorContext> map = new HashMap<String, ProbeInterceptorContext>();
        // Walks the value array and keeps each context whose event recorder is not a script; the
        // completeness flag is cleared before this.
        for (ProbeInterceptorContext probeContext : allContexts) {
            if (!probeContext.getEventRecorder().isScript()) {
                map.put(probeContext.getName(), probeContext);
            }
        }
        setMap(map);
    }

    public PayloadHotspots getPayloadHotspots() {
        // Caches the instance returned on the first call and hands back that same instance
        // afterwards, whichever thread asks.
        if (payloadHotspots == null) {
            payloadHotspots = PayloadHotspots.getPayloadHotspots();
        }
        return payloadHotspots;
    }
}
