/*
 * Records timing counts and request events for outgoing HTTP client calls. setConfiguration stores
 * the tracking flag, the hotspot and tracking scripts and the body-timing flag in static fields,
 * so every instance shares them. The request hooks below read those fields to decide whether a
 * request is recorded and how it is named. When a request finishes, recordRequestTiming sorts its
 * outcome into four atomic counters and may also emit a RequestEvent. fillTelemetryData drains the
 * counters on each call, and setRecording clears them when recording is switched off.
 */
package com.zendeno.agent.probe.apache5.http;

import com.zendeno.agent.Agent;
import com.zendeno.agent.AgentContext;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.ProbeConfig;
import com.zendeno.agent.probe.TelemetryProvider;
import com.zendeno.agent.probe.codegen.ConfigMode;
import com.zendeno.agent.probe.event.RequestEvent;
import com.zendeno.agent.scripts.HttpClientHotspotScript;
import com.zendeno.agent.scripts.HttpClientTrackingScript;
import com.zendeno.api.agent.probe.ProbeContext;

import java.net.URI;
import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Probe for requests involving HTTP clients, recording probe telemetry and request events.
 */
public class HttpClientProbe extends HttpRequestProbe implements TelemetryProvider {
    /**
     * These static settings are replaced as a group whenever an HttpClientConfig arrives in
     * setConfiguration.
     */
    private static boolean tracking = true;
    private static HttpClientHotspotScript hotspotScript;
    private static HttpClientTrackingScript trackingScript;
    /**
     * Starts from the default body-timing setting; later calls to setConfiguration or
     * setBodyTiming replace it.
     */
    private static boolean bodyTiming = ConfigFlags.isEnabled(HttpClientConfig.BODY_TIMING_DEFAULT);

    /**
     * Outcome 0 adds to timedCount and timeSum, outcome 1 adds to secondCount, and any other
     * outcome adds to otherCount, as does finishRequest.
     */
    private final AtomicLong timedCount = new AtomicLong();
    private final AtomicLong timeSum = new AtomicLong();
    private final AtomicLong secondCount = new AtomicLong();
    private final AtomicLong otherCount = new AtomicLong();

    public HttpClientProbe() {
        super(true, "x-ejt-ws-cs"); // NON-NLS
    }

    @Override
    public boolean isUriTrackingEnabled() {
        return trackingScript != null;
    }

    @Override
    public boolean isUrlTrackingEnabled() {
        return hotspotScript != null;
    }

    @Override
    public boolean shouldRecordRequest(ThreadState threadState, boolean uriTracking, String uri) {
        try {
            // Without a tracking script, every request is recorded.
            return trackingScript == null || trackingScript.shouldTrack(AgentContext.current(), uri);
        }
        catch (Throwable t) {
            // A failing user script is treated as a yes, so the request is still recorded; the
            // stack trace is printed only when user-script debugging is on.
            if (isDebugUserScripts()) t.printStackTrace();
            return true;
        }
    }

    @Override
    public String resolveUrlRequestName(ThreadState threadState, boolean uriTracking, String uri, URL url) {
        // Uses the hotspot script's name when there is one; with no script, or if it throws, the
        // name comes from the URL.
        return UrlNameResolver.scriptUrlName(uri, url, hotspotScript);
    }

    @Override
    public String resolveRequestName(ThreadState threadState, boolean uriTracking, String uri) {
        return UrlNameResolver.scriptName(uri, hotspotScript);
    }

    @Override
    public String resolveUriRequestName(ThreadState threadState, boolean uriTracking, URI uri) {
        return UrlNameResolver.scriptName(uri, hotspotScript);
    }

    @Override
    public boolean isDeferredMode() {
        // Deferred mode is on exactly when body timing is enabled.
        return bodyTiming;
    }

    @Override
    public boolean isUrlNameRecorded() {
        return tracking;
    }

    @Override
    public HttpRequestProbe.RequestPayload createRequestPayloadWithUrl(String method, String uri, String contextUri, String threadName) {
        return new HttpURLConnectionProbe.UrlRequestPayload(contextImpl, method, uri, contextUri, threadName);
    }

    @Override
    public HttpRequestProbe.RequestPayload createRequestPayload(String method, String uri, String contextUri) {
        return new HttpRequestProbe.RequestPayload(contextImpl, method, uri, contextUri);
    }

    @Override
    protected void recordRequestTiming(ProbeThreadManager threadManager, HttpRequestProbe.RequestPayload payload) {
        // The order is: compute async time, read the outcome, update the counters, report the
        // event, and finally hand the payload to contextImpl.b.
        ZendeNoThreadManager.calculateAsyncTime(payload);
        int outcome = payload.getOutcome();

        recordTiming(payload, outcome);
        reportRequestEvent(payload, outcome);
        contextImpl.b(payload);

    }

    @Override
    protected void reportRequestEvent(HttpRequestProbe.RequestPayload payload, int outcome) {
        // Nothing is built or added while event recording is off. The method is set only when the
        // payload has one.
        if (eventRecording) {
            RequestEvent rt = (RequestEvent) contextImpl.a(null, payload, outcome, null);
            String m = payload.method;
            if (m != null) {
                rt.setMethod(contextImpl, m);
            }
            rt.additionalData(payload.toArray());
            contextImpl.addEvent(rt);
        }
    }

    @Override
    protected void finishRequest(HttpRequestProbe.RequestPayload payload) {
        // A request that ends here is counted under otherCount and is never given a timing.
        otherCount.incrementAndGet();
    }

    private void recordTiming(HttpRequestProbe.RequestPayload payload, int outcome) {
        if (outcome == 0) {
            timeSum.addAndGet((int) payload.getTime(4));
            timedCount.incrementAndGet();
        }
        else if (outcome == 1) {
            secondCount.incrementAndGet();
        }
        else {
            otherCount.incrementAndGet();
        }
    }

    @Override
    public void setRecording(boolean recordData, boolean contextPropagation, boolean updateWrappers) {
        super.setRecording(recordData, contextPropagation, updateWrappers);

        // Resetting the counters while recording is off keeps old counts out of the next telemetry
        // read.
        if (!recordData) {
            timedCount.set(0);
            timeSum.set(0);
            secondCount.set(0);
            otherCount.set(0);
        }
    }

    /**
     * The caller's array needs at least four slots. Each getAndSet resets its counter, so each
     * call reports only what happened since the previous call. For example, 3 timed requests with
     * a time sum of 90 give a[0]=3 and a[3]=30. With no timed requests, a[3] is Long.MIN_VALUE
     * instead of an average.
     */
    public void fillTelemetryData(ProbeContext context, long[] a) {
        long count = timedCount.getAndSet(0);
        long sum = timeSum.getAndSet(0);
        a[0] = count;
        a[1] = secondCount.getAndSet(0);
        a[2] = otherCount.getAndSet(0);

        if (count > 0) {
            a[3] = sum / count;
        }
        else {
            a[3] = Long.MIN_VALUE;
        }
    }

    @Override
    public void setConfiguration(ProbeConfig config, ConfigMode mode, boolean update) {
        super.setConfiguration(config, mode, update);

        // Other config types still reach the superclass but leave the static fields unchanged.
        if (config instanceof HttpClientConfig) {
            HttpClientConfig cfg = (HttpClientConfig) config;
            tracking = cfg.isTracking();
            hotspotScript = cfg.getHotspotScript();
            trackingScript = cfg.getTrackingScript();
            bodyTiming = ConfigFlags.isEnabled(cfg.getBodyTimingSetting());
        }

    }

    public static void setBodyTiming(boolean bodyTiming) {
        HttpClientProbe.bodyTiming = bodyTiming;
        // Along with the flag change, the new value is registered as a configuration change under
        // the probe.httpClient.bodyTiming key.
        Agent.setConfigModification("probe.httpClient.bodyTiming", String.valueOf(bodyTiming)); //$NON-NLS-1$
    }
}
