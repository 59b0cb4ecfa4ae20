/*
 * Holds the shared collection state: call-tree payloads, telemetry times, GC data, payload
 * merging, stored descriptors, complexity data, byte buffers and probe contexts. Probe contexts
 * live in a name map and an array of its values, both set together by setMap. Each change builds a
 * fresh map and assigns it to the volatile field rather than editing the map readers may hold. The
 * payload hotspots object is fetched lazily on first request.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.complexity.ComplexityMethodData;
import com.zendeno.agent.gc.DataPool;
import com.zendeno.agent.probe.interceptor.ConcurrencyProbe;
import com.zendeno.agent.probe.payload.PayloadMerger;
import com.zendeno.agent.probe.recording.ProbeContext;
import com.zendeno.agent.probe.recording.ProbeStore;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JavaCollector {
    public Map callTreePayloadMap;

    public IntSet transmittedProbeCallTrees = new IntOpenHashSet();
    /**
     * Also the lock the sampler thread holds while it runs probe sampling.
     */
    public final IntList telemetryTimes = new IntArrayList();
    public final DataPool gcDataProvider = DataPool.INSTANCE;
    public PayloadMerger payloadMerger = new PayloadMerger();
    public final ProbeStore lastUsedDescriptors = new ProbeStore();
    public volatile List<ComplexityMethodData> complexityData = new ArrayList<ComplexityMethodData>();
    
    public volatile Map nameToProbeContext = new HashMap();
    public volatile ProbeContext[] allContexts = new ProbeContext[0];
    public volatile boolean interceptorMapComplete;

    public ByteArrayOutputStream bos = new ByteArrayOutputStream();
    /**
     * Writes through to bos.
     */
    public DataOutputStream dos = new DataOutputStream(bos);
    public String tempFileName;

    private PayloadHotspots payloadHotspots;

    /**
     * Starts at 1500 bytes and grows as needed.
     */
    public final ByteArrayOutputStream offlineBos = new ByteArrayOutputStream(1500);
    public final DataOutputStream offlineDos = new DataOutputStream(offlineBos);

    public ConcurrencyProbe trackingInterceptor;

    public JavaCollector(Map callTreePayloadMap, boolean interceptorMapComplete) {
        this.callTreePayloadMap = callTreePayloadMap;
        this.interceptorMapComplete = interceptorMapComplete;
    }

    /**
     * Also takes the tracking interceptor and the initial probe contexts by name.
     */
    public JavaCollector(Map callTreePayloadMap, ConcurrencyProbe trackingInterceptor, Map nameToProbeContext, boolean interceptorMapComplete) {
        // Delegating first sets the payload map and completeness flag. The given name map is
        // assigned as is, and allContexts stays empty until initProbes, addProbeContext or
        // removeTriggerProbes runs.
        this(callTreePayloadMap, interceptorMapComplete);
        this.trackingInterceptor = trackingInterceptor;
        this.nameToProbeContext = nameToProbeContext;
    }

    public Map getCallTreePayloadMap() {
        return callTreePayloadMap;
    }

    public void initProbes(Collection contexts) {
        Map map = new HashMap();
        for (Iterator iterator = contexts.iterator(); iterator.hasNext();) {
            ProbeContext interceptorContext = (ProbeContext)iterator.next();
            map.put(interceptorContext.getName(), interceptorContext);
        }
        setMap(map);
    }

    private void setMap(Map map) {
        nameToProbeContext = map;
        // The array is sized to the map and holds its values in the map's iteration order.
        allContexts = (ProbeContext[]) nameToProbeContext.values().toArray(new ProbeContext[nameToProbeContext.size()]);
    }

    public void addProbeContext(ProbeContext interceptorContext) {
        // Copies the current map so a reader's map is never edited. A context with an existing
        // name replaces the old entry.
        Map map = new HashMap(nameToProbeContext);
        map.put(interceptorContext.getName(), interceptorContext);
        setMap(map);
    }

    public ProbeContext getProbeContext(String probeName) {
        return (ProbeContext)nameToProbeContext.get(probeName);
    }

    /**
     * Rebuilds the map from the array, keeping only contexts whose recorder is not a trigger
     * (script) recorder, that is one that ignores descriptors, and clears the completeness flag.
     */
    public void removeTriggerProbes() {
        interceptorMapComplete = false;
        Map nameToProbeContext = new HashMap();
        // Works from allContexts, so only contexts that were installed through setMap are
        // considered.
        for (int i = 0; i < allContexts.length; i++) {
            ProbeContext interceptorContext = allContexts[i];
            if (interceptorContext.getEventRecorder().isIgnoreDescriptors() == false) {
                nameToProbeContext.put(interceptorContext.getName(), interceptorContext);
            }
        }
        setMap(nameToProbeContext);
    }

    public PayloadHotspots getPayloadHotspots() {
        // The cached object is the ThreadLocal value of the first calling thread, and later calls
        // return that same object on any thread.
        if (payloadHotspots == null) {
            payloadHotspots = PayloadHotspots.getPayloadHotspots();
        }
        return payloadHotspots;
    }
}
