/*
 * Holds collector state for probes: call tree payloads by ID, which of them were sent, telemetry
 * times, and the probe contexts keyed by name. The context map is replaced rather than modified:
 * each change builds a new HashMap and publishes it together with an array snapshot through
 * volatile fields. Readers such as getProbeContext and loops over allContexts therefore need no
 * lock, while addProbeContext and removeScriptProbes synchronize their copy-and-replace.
 * getPayloadHotspots lazily attaches one PayloadHotspots instance.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.complexity.ComplexityMethodData;
import com.zendeno.agent.probe.structures.CallTreePayload;
import com.zendeno.agent.probe.tracking.ProbeContext2;
import com.zendeno.agent.util.collections.primitive.DefaultIndexedStore;
import com.zendeno.agent.util.collections.primitive.HashIntSet;
import com.zendeno.agent.util.collections.primitive.IndexedStore;
import com.zendeno.agent.util.collections.primitive.IntSet;
import com.zendeno.agent.util.collections.primitive.TimeList;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JavaCollector {

    /**
     * Call tree payloads by ID.
     */
    public Map<Integer, CallTreePayload> callTreePayloadMap;

    /**
     * Stores which call tree IDs (i.e. which indices in {@link #callTreePayloadMap}), have
     * already been transmitted.
     */
    public IntSet
            transmittedProbeCallTrees = new HashIntSet();

    /**
     * The fields for storing telemetry.
     */
    public final TimeList telemetryTimes = new TimeList();

    public PayloadCollector payloadMerger = new PayloadCollector();

    /**
     * Passed to writeHotspot while hotspots are serialized and then sent by
     * ProbeHandler.writeDescriptors; cleared at the start of getHotspotRootsBytes and
     * initPayloadTree.
     */
    public final IndexedStore<ProfileNode> lastUsedDescriptors = new DefaultIndexedStore<ProfileNode>();

    public volatile List<ComplexityMethodData>
            complexityData = new ArrayList<ComplexityMethodData>();

    /**
     * Name of the probe context to the probe context itself.
     */
    private volatile Map<String, ProbeContext2> nameToProbeContext = new HashMap<String, ProbeContext2>();
    /**
     * Array copy of the map's values, replaced together with the map in setMap; empty until
     * contexts are set.
     */
    public volatile ProbeContext2[] allContexts = new ProbeContext2[0];

    /**
     * Set from the constructor and cleared by removeScriptProbes.
     */
    public volatile boolean interceptorMapComplete = false;
    public final ByteArrayOutputStream bos = new ByteArrayOutputStream();
    /**
     * Writes straight into bos, so bytes written here appear in bos.toByteArray().
     */
    public final DataOutputStream dos = new DataOutputStream(bos);
    public String tempFileName;
    private PayloadHotspots payloadHotspots;

    public JavaCollector(Map<Integer, CallTreePayload> map, boolean interceptorMapComplete) {
        this.callTreePayloadMap = map;
        this.interceptorMapComplete = interceptorMapComplete;
    }

    public Map<Integer, CallTreePayload> getCallTreePayloadMap() {
        return callTreePayloadMap;
    }

    /**
     * A later context replaces an earlier one with the same name.
     */
    public void initProbes(Collection<ProbeContext2> contexts) {
        Map<String, ProbeContext2> map = new HashMap<String, ProbeContext2>();
        for (Iterator i = contexts.iterator(); i.hasNext(); ) {
            ProbeContext2 context = (ProbeContext2) i.next();
            map.put(context.getName(), context);
        }
        setMap(map);
    }

    /**
     * Both fields are replaced, never mutated, so a reader holding either one sees a stable
     * snapshot of it.
     */
    private void setMap(Map<String, ProbeContext2> newMap) {
        nameToProbeContext = newMap;
        allContexts = nameToProbeContext.values().toArray(new ProbeContext2[nameToProbeContext.size()]);
    }

    /**
     * Copies the current map, adds or replaces the entry with that name, and publishes the copy.
     */
    public synchronized void addProbeContext(ProbeContext2 c) {
        Map<String, ProbeContext2> newMap = new HashMap<String, ProbeContext2>(nameToProbeContext);
        newMap.put(c.getName(), c);
        setMap(newMap);
    }

    public ProbeContext2 getProbeContext(String name) {
        return nameToProbeContext.get(name);
    }

    /**
     * Rebuilds from allContexts read once into a local, so a concurrent replacement cannot change
     * the array mid-loop; only contexts whose recorder does not ignore events are kept.
     */
    public synchronized void removeScriptProbes() {
        interceptorMapComplete = false;
        Map<String, ProbeContext2> newMap = new HashMap<String, ProbeContext2>();
        ProbeContext2[] currentContexts = allContexts;
        for (int i = 0; i < currentContexts.length; i++) {
            ProbeContext2 context = currentContexts[i];
            if (!context.getRecorder().isIgnoreEvents()) {
                newMap.put(context.getName(), context);
            }
        }
        setMap(newMap);
    }

    /**
     * Caches the instance of the first calling thread; later callers on other threads get that
     * same instance, not their own thread's.
     */
    public PayloadHotspots getPayloadHotspots() {
        if (payloadHotspots == null) {
            payloadHotspots = PayloadHotspots.getPayloadHotspots();
        }
        return payloadHotspots;
    }

}
