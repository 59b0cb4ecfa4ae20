/*
 * Plain holder whose public fields other code reads and writes directly. The constructor keeps the
 * payload map and tracking interceptor as given and wraps the context map. The call-tree store,
 * the telemetry record and the output streams are created anew for each instance.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.tracking.TrackingInterceptor;
import com.zendeno.agent.util.collections.impl.CallTreeStore;
import com.zendeno.agent.util.collections.impl.IntRecord;
import com.zendeno.agent.util.collections.impl.LinkedCallTreeStore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Collections;
import java.util.Map;

/**
 * holds the collected data of a probe: the call tree payload map,
 * the probe contexts by name and the tracking interceptor.
 */
public class JavaCollector
{
    public final Map nameToProbeContext;
    /**
     * Stored as given, without synchronization, and not final, so it can be replaced after
     * construction.
     */
    public Map callTreePayloadMap;


    public TrackingInterceptor trackingInterceptor;
    public boolean interceptorMapComplete;


    public CallTreeStore transmittedProbeCallTrees = new LinkedCallTreeStore();
    final public IntRecord telemetryTimes = new IntRecord();


    public JavaCollector(Map callTreePayloadMap, TrackingInterceptor trackingInterceptor,Map nameToProbeContext, boolean interceptorMapComplete)
    {
        this.callTreePayloadMap = callTreePayloadMap;
        this.trackingInterceptor = trackingInterceptor;
        // synchronizedMap returns a wrapper backed by the given map, so access through the
        // original reference is not synchronized.
        this.nameToProbeContext = Collections.synchronizedMap(nameToProbeContext);
        this.interceptorMapComplete = interceptorMapComplete;
    }

    public ByteArrayOutputStream bos = new ByteArrayOutputStream();
    /**
     * dos writes into bos, so written bytes accumulate in bos until it is reset.
     */
    public DataOutputStream dos = new DataOutputStream(bos);

    public String tempFileName;


    public Map getCallTreePayloadMap()
    {
        return callTreePayloadMap;
    }

    public TrackingInterceptor getTrackingInterceptor()
    {
        return trackingInterceptor;
    }

}
