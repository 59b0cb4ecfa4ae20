package com.zendeno.agent.probe;

import com.zendeno.agent.probe.intercept.InterceptorContextImpl;
import com.zendeno.agent.probe.payload.PayloadMerger;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds probe state shared between the agent and the probe threads.
 */
public class JavaCollector {
    public Map callTreePayloadMap;

    public LongSet transmittedProbeCallTrees = new LongOpenHashSet();
    public final IntList telemetryTimes = new IntArrayList();
    public PayloadMerger payloadMerger = new PayloadMerger();
    
    /**
     * Copy-on-write: readers see a complete map, and writers replace the whole map rather than
     * mutating it.
     */
    public volatile Map nameToProbeContext = new HashMap();
    /**
     * Snapshot of the map values, reassigned together with the map in setMap.
     */
    public volatile InterceptorContextImpl[] allContexts = new InterceptorContextImpl[0];
    public volatile boolean interceptorMapComplete;

    public ByteArrayOutputStream bos = new ByteArrayOutputStream();
    public DataOutputStream dos = new DataOutputStream(bos);
    public String tempFileName;

    public JavaCollector(Map callTreePayloadMap, boolean interceptorMapComplete) {
        this.callTreePayloadMap = callTreePayloadMap;
        this.interceptorMapComplete = interceptorMapComplete;
    }

    public Map getCallTreePayloadMap() {
        return callTreePayloadMap;
    }

    /**
     * Replaces every context. A duplicate probe name keeps the last context for that name.
     */
    public void initProbes(Collection contexts) {
        Map map = new HashMap();
        for (Iterator iterator = contexts.iterator(); iterator.hasNext();) {
            InterceptorContextImpl interceptorContext = (InterceptorContextImpl)iterator.next();
            map.put(interceptorContext.getProbeName(), interceptorContext);
        }
        setMap(map);
    }

    /**
     * The map field is assigned before the array, so a reader in between can see the new map with
     * the old array.
     */
    private void setMap(Map map) {
        nameToProbeContext = map;
        allContexts = (InterceptorContextImpl[]) nameToProbeContext.values().toArray(new InterceptorContextImpl[nameToProbeContext.size()]);
    }

    /**
     * Copies the current map before adding, so concurrent readers never see a map under
     * modification. A context with an existing name replaces the old one.
     */
    public void addProbeContext(InterceptorContextImpl interceptorContext) {
        Map map = new HashMap(nameToProbeContext);
        map.put(interceptorContext.getProbeName(), interceptorContext);
        setMap(map);
    }

    public InterceptorContextImpl getProbeContext(String probeName) {
        return (InterceptorContextImpl)nameToProbeContext.get(probeName);
    }

    /**
     * Rebuilds the map from the array, keeping only contexts whose recorder is not a trigger
     * recorder, and clears the completeness flag.
     */
    public void removeTriggerProbes() {
        interceptorMapComplete = false;
        Map nameToProbeContext = new HashMap();
        for (int i = 0; i < allContexts.length; i++) {
            InterceptorContextImpl interceptorContext = allContexts[i];
            if (interceptorContext.getRecorder().isTriggerRecorder() == false) {
                nameToProbeContext.put(interceptorContext.getProbeName(), interceptorContext);
            }
        }
        setMap(nameToProbeContext);
    }
}
