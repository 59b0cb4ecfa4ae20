package com.zendeno.agent.probe.http;

import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.AsyncSite;
import com.zendeno.agent.probe.CallSite;

import java.net.HttpURLConnection;
import java.util.LinkedList;

/**
 * What the HTTP client probes keep per thread while a request is under way.
 */
class ProbeState {
    final ZendeNoThreadManager threadManager = ZendeNoThreadManager.getZendeNoThreadManager();

    /** The request being recorded, and one that waits for its response on another thread. */
    HttpRequestProbe.RequestPayload payload;
    HttpRequestProbe.RequestPayload pendingPayload;

    /** The call site of an asynchronous request, when the request runs on behalf of one. */
    AsyncSite asyncSite;
    CallSite remoteCallSite;

    /** Request contexts of nested calls; the innermost is on top. */
    final LinkedList<Object> contextStack = new LinkedList<Object>();

    String url;
    /** A request body written before the connection was opened. */
    String pendingHeader;
    /** The tracking header value sent with the request, and the id received with the response. */
    String trackingValue;
    String remoteId;
    /** Set while a blocking send runs, so the asynchronous send it uses inside is not traced twice. */
    boolean blockingSend;

    HttpURLConnection connection;
    int connectDepth;
    Object endpointKey;
    HttpRequestProbe.ConnectionEntry connectionEntry;
    int statusCode;
}
