/*
 * Contract for per-thread probe bookkeeping: entering and exiting call sites and interception
 * methods, creating async sites and attaching payloads to them. Each enterInterceptionMethod
 * overload returns a long that the exitInterceptionMethod overloads take back as their pointer
 * argument. The overloads differ in how the site is named (an identifier string, a probe id or a
 * RemoteCallSite) and in the request and latency flags.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.AsyncSite;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.RemoteCallSite;

import javax.annotation.Nullable;

public interface ProbeThreadManager {

    /**
     * The result may be null, so callers must check it before use.
     */
    @Nullable CallSite enterCallSite(String eventName, String identifier, boolean eventAndDuration);

    void exitCallSite();

    long enterInterceptionMethod(String identifier, int probeId, boolean isAsync);

    long enterInterceptionMethod(String identifier, int concurrencyProbeId, boolean isRequest, boolean countLatencyAsYield);

    long enterInterceptionMethod(int probeId, String identifier, int shortProbeId, boolean isAsync);

    long enterInterceptionMethod(RemoteCallSite remoteCallSite, int concurrencyProbeId, boolean installPayload);

    long enterInterceptionMethod(RemoteCallSite remoteCallSite, int concurrencyProbeId, boolean isRequest, boolean countLatencyAsYield);

    boolean exitInterceptionMethod(long pointer,
                                   Object probeResult);

    boolean exitInterceptionMethod(long pointer,
                                   Object probeResult,
                                   boolean fillCarrierThread);

    void fillAsync(BasePayloadInfo payloadInfo, int probeId);

    void fillAsync(AsyncSite asyncSite, BasePayloadInfo payloadInfo, int probeId);

    /**
     * Both async-site factories may return null; the deferred variant takes the same
     * carrier-affinity flag, active flag and site id.
     */
    @Nullable AsyncSite createAsyncSite(boolean carrierAffinity, boolean active, int siteId);

    @Nullable AsyncSite createDeferredAsyncSite(boolean carrierAffinity, boolean active, int siteId);

    long getCarrierAggregatorThreadId();

    boolean isRecordedStart();

}
