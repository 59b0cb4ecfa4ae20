/*
 * Instruments Apache HttpClient 4.x synchronous and asynchronous request paths to record request
 * payloads and to carry a remote tracking tag onto the objects that travel with each request.
 * Synchronous hooks call startSite, which runs recordCall in tag-only mode and leaves the tag in
 * pendingRemoteValue and the payload in pendingPayload on the calling thread's ThreadState. The
 * matching response or failure hook then clears both and either records timing at once or, in
 * deferred mode, parks the payload in payloadMap until a consumer callback calls releasePayload.
 * Asynchronous hooks keep the tag and payload on the request producer through PayloadAccessor, and
 * NO_TRACKING_MARKER marks a producer that was handled but got no tag. wrapRunnable wraps tasks in
 * AsyncRunnable so work on other threads carries an async call site.
 */
package com.zendeno.agent.probe.apache5.http;

import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.AsyncCallSite;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.codegen.Intercepts;
import com.zendeno.agent.probe.codegen.ProbeParam;
import com.zendeno.agent.probe.codegen.TypeDescriptor;
import com.zendeno.agent.probe.context.ProbeContext3;
import com.zendeno.agent.probe.instrument.PayloadAccessor;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.probe.structures.InterceptionMethod;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentMap;

/**
 * Declares the named parameter shapes these hooks accept; fluent is the only entry typed as a
 * Runnable, and it is fixed at position 0.
 */
@Intercepts({
        @ProbeParam(name = "apacheExecuteInternalWrap", types = {TypeDescriptor.OBJECT, TypeDescriptor.OBJECT}),
        @ProbeParam(name = "apacheExecuteInternal43", types = {TypeDescriptor.OBJECT, TypeDescriptor.OBJECT}),
        @ProbeParam(name = "asyncMinimalStart", types = {TypeDescriptor.OBJECT, TypeDescriptor.OBJECT}),
        @ProbeParam(name = "fluent", position = 0, types = TypeDescriptor.RUNNABLE)
})
public class HttpURLConnectionProbe extends AbstractProbe {

    // Selects how recordCall finds a route for a relative URL: default uses the site itself,
    // prefix asks the accessor for the route through the handler, and suffix asks it for the route
    // directly.
    private static int MODE_DEFAULT = 0;
    private static int MODE_PREFIX = 1;
    private static int MODE_SUFFIX = 2;

    // Per-thread state shared by every hook; a before-hook and its after-hook hand the pending tag
    // and payload to each other through it, so they only pair up when both run on the same thread.
    private final ThreadLocal<ThreadState> contextHolder;
    // Passed unchanged to every recordRemoteValue call as the consumer the tag is recorded for.
    private final String consumerName;
    // In deferred mode, holds payloads under a correlation key from finishResponse or
    // finishExchange until releasePayload removes and records them; those hooks can run on
    // different threads, so the map is concurrent.
    private final ConcurrentMap<Object, Object> payloadMap;
    // Makes the filtering, naming, payload creation and timing decisions that this probe
    // delegates.
    private final HttpRequestProbe probeHelper;

    // Internal slash-separated name of the consumer class whose callbacks appear in the
    // interception table.
    static final String consumerClassName = "com/zendeno/agent/callee/ApacheHttpAsyncResponseConsumer";

    // applyTracking tests for this marker with != (a reference comparison), so it is recognised
    // because applyTracking stores this same constant object as accessor data.
    private static final String NO_TRACKING_MARKER = "<notracking>";

    public HttpURLConnectionProbe(boolean activated, String consumerName,
                                  ThreadLocal<ThreadState> contextHolder,
                                  ConcurrentMap<Object, Object> payloadMap,
                                  HttpRequestProbe probeHelper) {
        super(activated);
        this.contextHolder = contextHolder;
        this.consumerName = consumerName;
        this.payloadMap = payloadMap;
        this.probeHelper = probeHelper;
    }

    // Reads the calling thread's ThreadState on demand, so each hook sees the pending values left
    // by earlier hooks on that thread.
    protected ThreadState getState() {
        return contextHolder.get();
    }

    // Covers synchronous execute and doExecute in several client classes, request wrapping,
    // connection release, asynchronous execute, the consumer callbacks and internal async steps.
    // Some entries share a name (asyncExecute, asyncClosed), so different target methods reach the
    // same hook, and withArgs chooses which argument positions are passed.
    public InterceptionMethod[] getInterceptionMethods() {
        InterceptionMethod[] methods = {
                new InterceptionDefinition("org.apache.http.impl.client.InternalHttpClient",
                        "doExecute",
                        "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;",
                        1024).withName("apacheExecute"),
                new InterceptionDefinition("org.apache.http.impl.client.MinimalHttpClient",
                        "doExecute",
                        "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;",
                        0).withName("apacheExecuteMinimal").withArgs(new int[]{0, 1}),
                new InterceptionDefinition("org.apache.http.impl.client.AbstractHttpClient",
                        "doExecute",
                        "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;",
                        0).withName("apacheExecuteDefault").withArgs(new int[]{0, 1}),
                new InterceptionDefinition("org.apache.http.impl.client.AbstractHttpClient",
                        "execute",
                        "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/HttpResponse;",
                        0).withName("apacheExecute40").withArgs(new int[]{0, 1}),

                new InterceptionDefinition("org.apache.http.impl.client.DefaultRequestDirector",
                        "rewriteRequestURI",
                        "(Lorg/apache/http/impl/client/RequestWrapper;Lorg/apache/http/conn/routing/HttpRoute;)V",
                        6144).withName("apacheWrapDefault").withArgs(new int[]{0}),
                new InterceptionDefinition("org/apache/http/client/methods/HttpRequestWrapper",
                        "wrap",
                        "(Lorg/apache/http/HttpRequest;)Lorg/apache/http/client/methods/HttpRequestWrapper;",
                        5120).withName("apacheWrap"),
                new InterceptionDefinition("org.apache.http.conn.HttpClientConnectionManager",
                        "releaseConnection",
                        "(Lorg/apache/http/HttpClientConnection;Ljava/lang/Object;JLjava/util/concurrent/TimeUnit;)V",
                        6160).withName("apacheRelease").withArgs(new int[]{0}),
                new InterceptionDefinition("org.apache.http.conn.ClientConnectionManager",
                        "releaseConnection",
                        "(Lorg/apache/http/conn/ManagedClientConnection;JLjava/util/concurrent/TimeUnit;)V",
                        6160).withName("apacheRelease40").withArgs(new int[]{0}),

                new InterceptionDefinition("org.apache.http.impl.nio.client.InternalHttpAsyncClient",
                        "execute",
                        "(Lorg/apache/http/nio/protocol/HttpAsyncRequestProducer;" +
                                "Lorg/apache/http/nio/protocol/HttpAsyncResponseConsumer;" +
                                "Lorg/apache/http/protocol/HttpContext;" +
                                "Lorg/apache/http/concurrent/FutureCallback;" +
                                ")Ljava/util/concurrent/Future;",
                        6144).withName("asyncExecute").withArgs(new int[]{1}).setEnterParameterIndices(1),
                new InterceptionDefinition("org.apache.http.impl.nio.client.MinimalHttpAsyncClient",
                        "execute",
                        "(Lorg/apache/http/nio/protocol/HttpAsyncRequestProducer;" +
                                "Lorg/apache/http/nio/protocol/HttpAsyncResponseConsumer;" +
                                "Lorg/apache/http/protocol/HttpContext;" +
                                "Lorg/apache/http/concurrent/FutureCallback;" +
                                ")Ljava/util/concurrent/Future;",
                        6144).withName("asyncExecute").withArgs(new int[]{1}).setEnterParameterIndices(1),

                new InterceptionDefinition("com/zendeno/agent/callee/ApacheHttpAsyncResponseConsumer",
                        "responseReceived",
                        "(Lorg/apache/http/HttpResponse;)V",
                        6144).withName("asyncReceived").withArgs(new int[]{0}),
                new InterceptionDefinition("com/zendeno/agent/callee/ApacheHttpAsyncResponseConsumer",
                        "responseCompleted",
                        "(Lorg/apache/http/protocol/HttpContext;)V",
                        6144).withName("asyncClosed"),
                new InterceptionDefinition("com/zendeno/agent/callee/ApacheHttpAsyncResponseConsumer",
                        "close",
                        "()V",
                        6144).withName("asyncClosed"),
                new InterceptionDefinition("com/zendeno/agent/callee/ApacheHttpAsyncResponseConsumer",
                        "failed",
                        "(Ljava/lang/Exception;)V",
                        6144).withName("asyncFailed").withArgs(new int[]{0}),


                new InterceptionDefinition("org.apache.http.impl.nio.client.MainClientExec",
                        "prepareRequest",
                        "(Lorg/apache/http/impl/nio/client/InternalState;Lorg/apache/http/impl/nio/client/AbstractClientExchangeHandler;)V",
                        6144).withName("asyncPrepareRequest").withArgs(new int[]{0, 1}),
                new InterceptionDefinition("org/apache/http/impl/nio/client/InternalState",
                        "setCurrentRequest",
                        "(Lorg/apache/http/client/methods/HttpRequestWrapper;)V",
                        6144).withName("async40SetCurrent").withArgs(new int[]{0}),
                new InterceptionDefinition("org/apache/http/impl/nio/client/DefaultClientExchangeHandlerImpl",
                        "connectionRequestFailed",
                        "(Ljava/lang/Exception;)V",
                        6144).withName("async40ConnectionFailed").withArgs(new int[]{0})

        };

        // A fresh array is built on every call, so callers may change it without affecting later
        // calls.
        return methods;
    }

    // Returns the remote tag, or the created payload when it is not only tagging
    private Object recordCall(boolean onlyRemoteTag, Class base, String methodName, Object site, int mode, Object arg0, ThreadState state) {
        // Works in two phases: first the remote tag is resolved, then, if recording, a payload is
        // built. remoteValue stays null unless the tag phase finds a call site.
        String remoteValue = null;
        boolean remote = isRemoteTrackingUpdatePossible();
        boolean recording = this.recording;
        // With recording off and no possible tag update, there is nothing to do and null is
        // returned before any request lookup.
        if (!recording && !remote) return remoteValue; // No recording and the tag will not change

        String urlString = null;
        Object request = null;
        ApacheHttpAsyncAccessor requestCall = null;
        // When the thread state carries an async site, the tag comes from that site rather than
        // from a newly entered call site.
        AsyncCallSite asyncCallSite = state.asyncSite;

        if (remote) {
            boolean remoteTagTracking = true;
            // With URI tracking on, the URL is resolved before tagging so shouldRecordRequest can
            // veto the tag. If the accessor yields no URI, arg0.toString() is used, so arg0 must
            // not be null here.
            if (probeHelper.isUriTrackingEnabled()) {
                request = state.getRequestObject(base, arg0);
                requestCall = state.getAccessor(base, false);
                if (request != null) {
                    urlString = requestCall.getRequestUri(false, request);
                }
                if (urlString == null) {
                    urlString = arg0.toString();
                }
                remoteTagTracking = probeHelper.shouldRecordRequest(state, false, urlString);
            }
            if (remoteTagTracking) {
                // Tag sources in order: an async site with a nonzero id, the call site of an
                // enclosing RequestContext, or a call site newly entered for base and methodName.
                // A site with id 0 gives no tag.
                if (asyncCallSite != null) {
                    if (asyncCallSite.getId() != 0) {
                        remoteValue = asyncCallSite.getRemoteStringInAgent();
                        // In tag-only mode the tag is not recorded here. afterDoExecute records it
                        // itself, and startSite only keeps it pending.
                        if (!onlyRemoteTag) {
                            state.recordRemoteValue(base, arg0, consumerName, remoteValue);
                        }
                    }
                } else {
                    Object activeContext = state.currentContext.peek();
                    if (activeContext instanceof HttpRequestProbe.RequestContext) {
                        CallSite eventCallSite = ((HttpRequestProbe.RequestContext) activeContext).callSite;
                        if (eventCallSite != null) {
                            remoteValue = eventCallSite.getRemoteStringInAgent();
                            if (!onlyRemoteTag) {
                                state.recordRemoteValue(base, arg0, consumerName, remoteValue);
                            }
                        }
                    } else {
                        CallSite callSite = state.threadManager.enterCallSite(base.getName(), methodName, true);
                        if (callSite != null) {
                            remoteValue = callSite.getRemoteStringInAgent();
                            if (!onlyRemoteTag) {
                                state.recordRemoteValue(base, arg0, consumerName, remoteValue);
                            }
                        }
                    }
                }
            }
        }

        // The recording phase reuses the URL from the tag phase when that phase resolved one, and
        // falls back to arg0.toString() otherwise.
        if (recording) {
            if (urlString == null) {
                request = state.getRequestObject(base, arg0);
                requestCall = state.getAccessor(base, false);
                urlString = requestCall.getRequestUri(false, request);
                if (request != null) {
                    urlString = requestCall.getRequestUri(false, request);
                }

                if (urlString == null) {
                    urlString = arg0.toString();
                }
            }


            // The HTTP method is read only when a request object was found and event recording is
            // on; otherwise the payload carries "<unknown>".
            String method = "<unknown>";
            if (request != null && this.eventRecording) {
                method = requestCall.getRequestMethod(false, request);
            }

            if (site != null) {
                if (!urlString.startsWith("http")) {
                    Object route;
                    if (mode == MODE_PREFIX) {
                        route = requestCall.getRouteFromHandler(false, site);
                    } else if (mode == MODE_SUFFIX) {
                        route = requestCall.getRoute(false, site);
                    } else {
                        route = site;
                    }
                    if (route != null) {
                        if (urlString.length() > 0 && !urlString.startsWith("/")) {
                            urlString = route.toString() + "/" + urlString;
                        } else {
                            urlString = route.toString() + urlString;
                        }
                    }
                }
            }
            // A null name means the request is not recorded; in that case no payload is made and
            // the tag, possibly null, is returned.
            String requestName = probeHelper.resolveRequestName(state, true, urlString);
            if (requestName != null) {
                String urlName = probeHelper.isUrlNameRecorded() ? urlString : null;
                if (!onlyRemoteTag) {
                    HttpRequestProbe.RequestPayload info;
                    // When a tag was found, the payload is built with it attached; otherwise a
                    // plain payload is built.
                    if (remoteValue == null) {
                        info = probeHelper.createRequestPayload(requestName, urlName, method);
                    } else {
                        info = probeHelper.createRequestPayloadWithUrl(requestName, urlName, method, remoteValue);
                    }
                    state.threadManager.fillAsync(asyncCallSite, info, 0x8000);
                    // Outside tag-only mode the payload is returned instead of the tag;
                    // applyTracking tells the two apart with instanceof.
                    return info;
                } else {
                    // In tag-only mode the payload is parked in pendingPayload for finishResponse,
                    // finishFailure or finishExchange, and the tag is returned. Any payload
                    // already pending is overwritten.
                    HttpRequestProbe.RequestPayload info = probeHelper.createRequestPayload(requestName, urlName, method);
                    state.threadManager.fillAsync(asyncCallSite, info, 0x8000);
                    state.pendingPayload = info;
                }
            }
        }
        return remoteValue;
    }

    // Like the other synchronous before-hooks, this goes through startSite and uses "doExecute" as
    // the call-site method name.
    public void beforeDoExecute(Class base, Object arg0, Object site) {
        startSite(base, "doExecute", site, arg0);
    }

    // Runs recordCall in tag-only mode a second time, so a new payload replaces pendingPayload,
    // and it also records the tag against arg0 at once.
    public void afterDoExecute(Class base, Object arg0, Object site) {
        if (arg0 != null) {
            ThreadState ctx = getState();
            String tag = (String) recordCall(true, base, "doExecute", site, MODE_DEFAULT, arg0, ctx);
            if (tag != null) {
                ctx.pendingRemoteValue = tag;
                ctx.recordRemoteValue(base, arg0, consumerName, tag);
            }
        }
    }

    public void onResponseReturned(Object response, Class base) {
        finishResponse(response, base);
    }

    // The pending tag is always cleared. The pending payload is taken and cleared, and it is
    // dropped without timing when the response is null or not a recognised response proxy.
    private void finishResponse(Object response, Class base) {
        ThreadState ctx = getState();
        ctx.pendingRemoteValue = null;

        HttpRequestProbe.RequestPayload info = ctx.pendingPayload;
        if (info != null) {
            ctx.pendingPayload = null;
            if (response != null) {
                Object responseImpl = null;
                String responseClassName = response.getClass().getName();
                // Only the Apache response proxy class, or a JDK dynamic proxy whose handler is
                // ResponseProxyHandler, provides an object from which the URL can be read.
                if (responseClassName.equals("org.apache.http.impl.execchain.HttpResponseProxy")) {
                    responseImpl = response;
                } else if (responseClassName.startsWith("com.sun.proxy.") || responseClassName.startsWith("jdk.proxy")) {
                    // Proxy.getInvocationHandler throws IllegalArgumentException for a non-proxy
                    // object; that and any other throwable are swallowed, leaving responseImpl
                    // null.
                    try {
                        InvocationHandler handler = Proxy.getInvocationHandler(response);
                        if (handler != null && handler.getClass().getName().equals("org.apache.http.impl.execchain.ResponseProxyHandler")) {
                            responseImpl = handler;
                        }
                    } catch (Throwable ex) {
                        // ignore
                    }
                }

                if (responseImpl != null) {
                    // The URL is read by the implementation's class but from the response object
                    // the caller received.
                    info.setUrl(ctx.readUrl(responseImpl.getClass(), response));

                    // In deferred mode the payload waits in payloadMap under a key derived from
                    // the response implementation, so releasePayload records it when the consumer
                    // finishes. Without a key it is recorded at once.
                    if (probeHelper.isDeferredMode()) {
                        Object correlationKey = ctx.resolveKey(base, responseImpl);
                        if (correlationKey != null) {
                            payloadMap.put(correlationKey, info);
                        } else {
                            probeHelper.recordRequestTiming(ctx.threadManager, info);
                        }
                    } else {
                        probeHelper.recordRequestTiming(ctx.threadManager, info);
                    }
                }
            }
        }
    }

    public void onResponseFailed(Throwable error, Class base) {
        finishFailure(error);
    }

    // Clears the pending tag and turns any pending payload into a failed request. Clearing it
    // first keeps a later hook on this thread from finishing the same payload twice.
    private void finishFailure(Throwable error) {
        ThreadState ctx = getState();
        ctx.pendingRemoteValue = null;

        HttpRequestProbe.RequestPayload info = ctx.pendingPayload;
        if (info != null) {
            ctx.pendingPayload = null;
            probeHelper.failRequest(error, info);
        }
    }

    public void beforeExecute(Class base, Object target, Object site, Object arg0) {
        startSite(base, "doExecute", site, arg0);
    }

    // Skips a null arg0. Only the returned tag is stored here, because recordCall has already
    // parked any payload in pendingPayload.
    private void startSite(Class base, String methodName, Object site, Object arg0) {
        if (arg0 != null) {
            ThreadState ctx = getState();
            String tag = (String) recordCall(true, base, methodName, site, MODE_DEFAULT, arg0, ctx);
            if (tag != null) {
                ctx.pendingRemoteValue = tag;
            }
        }
    }

    public void onResponseDone(Object response, Class base) {
        finishResponse(response, base);
    }

    public void onResponseError(Throwable error, Class base) {
        finishFailure(error);
    }

    public void beforeDoExecuteAsync(Class base, Object target, Object site, Object arg0) {
        startSite(base, "doExecute", site, arg0);
    }

    public void onResponseFinished(Object response, Class base) {
        finishExchange(response, base);
    }

    // Execute errors end the pending request the same way as response errors.
    public void onExecuteError(Throwable error, Class base) {
        onResponseError(error, base);
    }

    // Uses "execute" as the call-site method name, unlike the doExecute entry points.
    public void beforeExecuteAsync(Class base, Object target, Object site, Object arg0) {
        startSite(base, "execute", site, arg0);
    }

    // Works like finishResponse, but reads the URL straight from the exchange and keys deferred
    // payloads with resolveAltKey. A null exchange drops the payload without timing.
    public void finishExchange(Object exchange, Class base) {
        ThreadState ctx = getState();
        ctx.pendingRemoteValue = null;

        HttpRequestProbe.RequestPayload info = ctx.pendingPayload;
        if (info != null) {
            ctx.pendingPayload = null;

            if (exchange != null) {
                info.setUrl(ctx.readUrl(exchange.getClass(), exchange));

                if (probeHelper.isDeferredMode()) {
                    Object correlationKey = ctx.resolveAltKey(base, exchange);
                    if (correlationKey != null) {
                        payloadMap.put(correlationKey, info);
                    } else {
                        probeHelper.recordRequestTiming(ctx.threadManager, info);
                    }
                } else {
                    probeHelper.recordRequestTiming(ctx.threadManager, info);
                }
            }
        }
    }

    public void onAsyncError(Throwable error, Class base) {
        onResponseError(error, base);
    }

    public void onAsyncResponse(Object response, Class base) {
        propagateTag(response, base);
    }

    // Copies the thread's pending tag onto the response object so later lookups against that
    // object find it; nothing happens without a pending tag.
    private void propagateTag(Object response, Class base) {
        if (response != null) {
            ThreadState ctx = getState();
            String tag = ctx.pendingRemoteValue;
            if (tag != null) {
                ctx.recordRemoteValue(base, response, consumerName, tag);
            }
        }
    }

    public void onPropagate(Class base, Object site, Object arg0) {
        propagateTag(arg0, base);
    }

    public void onConsumerDone(Class base, Object site, Object arg0) {
        releasePayload(arg0);
    }

    public void onConsumerFailed(Class base, Object site, Object arg0) {
        releasePayload(arg0);
    }

    // Only in deferred mode with recording on does this remove the payload keyed by the consumer
    // object and record its timing. It passes no thread manager, and a missing key is ignored.
    private void releasePayload(Object site) {
        if (this.recording && probeHelper.isDeferredMode()) {
            HttpRequestProbe.RequestPayload info = (HttpRequestProbe.RequestPayload) payloadMap.remove(site);
            if (info != null) {
                probeHelper.recordRequestTiming(null, info);
            }
        }
    }

    // When recording or tracking, asks the accessor to wrap the returned value and substitutes the
    // wrapper if one is produced. Any throwable goes to handleThrowable, and the unwrapped value
    // is returned.
    public Object handleAsyncResult(Class expectedClass, Object site, Object ret, Class declaringClass) throws Throwable {
        if (ret != null && (this.recording || isRemoteTracking())) {
            try {
                ThreadState ctx = getState();
                ApacheHttpAsyncAccessor accessor = ctx.getAccessor(expectedClass, false);
                Object wrapped = accessor.wrap(ret, declaringClass);
                if (wrapped != null) {
                    ret = wrapped;
                }
            } catch (Throwable t) {
                handleThrowable(t);
            }
        }
        return ret;
    }

    // Only a PayloadAccessor argument can carry the tag; prefix mode makes recordCall get the
    // route through the handler passed as site.
    public void onAsyncStart(Class base, Object site, Object arg0) {
        if (this.recording || isRemoteTracking()) {
            if (site != null && arg0 instanceof PayloadAccessor) {
                PayloadAccessor accessor = (PayloadAccessor) arg0;
                applyTracking(base, "start", null, site, MODE_PREFIX, accessor);
            }
        }
    }

    // The producer accessor is found from arg0, and arg1 is passed on as the route source in
    // prefix mode.
    public void onPrepareRequest(Class base, Object site, Object arg0, Object arg1) {
        if (arg0 != null && (this.recording || isRemoteTracking())) {
            ThreadState ctx = getState();
            Object producer = ctx.getAccessorFor(base, arg0);
            if (producer instanceof PayloadAccessor) {
                PayloadAccessor accessor = (PayloadAccessor) producer;
                applyTracking(base, "prepareRequest", null, arg1, MODE_PREFIX, accessor);
            }
        }
    }

    // The request wrapper arg0 is already the tracked object, so it is passed as site and no
    // resolveSite lookup is needed; the internal state is the route source in suffix mode.
    public void onSetCurrent(Class base, Object site, Object arg0) {
        if (arg0 != null && site != null && (this.recording || isRemoteTracking())) {
            ThreadState ctx = getState();
            Object request = ctx.getAccessorFor(base, site);
            if (request instanceof PayloadAccessor) {
                PayloadAccessor accessor = (PayloadAccessor) request;
                applyTracking(base, "prepareRequest", arg0, site, MODE_SUFFIX, accessor);
            }
        }
    }

    // Accessor data works as a per-producer cache: null means not yet handled, the marker means
    // handled with no tag, and any other string is a tag to reapply to the resolved site.
    // recordCall receives arg0 as its route source and the resolved site as its request argument.
    private void applyTracking(Class base, String methodName, Object site, Object arg0, int mode, PayloadAccessor accessor) {
        ThreadState ctx = getState();
        String urlString = (String) accessor.__ejt_getData();
        if (urlString != null) {
            if (urlString != NO_TRACKING_MARKER) {
                if (site == null) {
                    site = ctx.resolveSite(base, arg0);
                }
                if (site != null) {
                    ctx.recordRemoteValue(base, site, consumerName, urlString);
                }
            }
        } else {
            if (site == null) {
                site = ctx.resolveSite(base, arg0);
            }
            if (site != null) {
                Object res = recordCall(false, base, methodName, arg0, mode, site, getState());
                String response = NO_TRACKING_MARKER;
                HttpRequestProbe.RequestPayload payload = null;
                // TrackedPayload is tested before RequestPayload because it is a subclass; its
                // siteName becomes the stored tag. A plain payload leaves the marker stored, and a
                // String result is the tag alone.
                if (res instanceof TrackedPayload) {
                    TrackedPayload info = (TrackedPayload) res;
                    payload = info;
                    response = info.siteName;
                } else if (res instanceof HttpRequestProbe.RequestPayload) {
                    payload = (HttpRequestProbe.RequestPayload) res;
                } else if (res instanceof String) {
                    response = (String) res;
                }
                // The payload stays on the accessor so completeWithError, onAsyncComplete or
                // onAsyncDone can finish it later; data is set even when the payload is null, so
                // recordCall does not run again for this producer.
                accessor.__ejt_setPayload(payload);
                accessor.__ejt_setData(response);
            }
        }
    }

    // The accessor is looked up from site, so failures are ignored for objects that do not map to
    // a PayloadAccessor.
    public void onRequestFailed(Class base, Object site, Exception error) {
        if (this.recording && site != null && error != null) {
            ThreadState ctx = getState();
            Object request = ctx.findAccessor(base, site);
            if (request instanceof PayloadAccessor) {
                completeWithError(error, (PayloadAccessor) request);
            }
        }
    }

    // Here site itself is cast to PayloadAccessor, so the hook needs site to be one.
    public void onRequestFailure(Class base, Object site, Exception error) {
        if (this.recording && error != null) {
            completeWithError(error, (PayloadAccessor) site);
        }
    }

    // The payload is cleared before it is failed, so a later completion hook finds null and
    // records nothing for it.
    private void completeWithError(Exception error, PayloadAccessor accessor) {
        HttpRequestProbe.RequestPayload info = (HttpRequestProbe.RequestPayload) accessor.__ejt_getPayload();
        if (info != null) {
            accessor.__ejt_setPayload(null);
            probeHelper.failRequest(error, info);
        }
    }

    // Used only in deferred mode: it finishes the payload left on the accessor by onAsyncDone.
    public void onAsyncComplete(Class base, Object site) {
        if (this.recording && probeHelper.isDeferredMode()) {
            PayloadAccessor accessor = (PayloadAccessor) site;
            HttpRequestProbe.RequestPayload info = (HttpRequestProbe.RequestPayload) accessor.__ejt_getPayload();
            if (info != null) {
                accessor.__ejt_setPayload(null);
                probeHelper.recordRequestTiming(null, info);
            }
        }
    }

    // Sets the URL from arg0 in every mode. Outside deferred mode it records and clears the
    // payload at once; in deferred mode it leaves the payload for onAsyncComplete.
    public void onAsyncDone(Class base, Object site, Object arg0) {
        if (this.recording && arg0 != null) {
            PayloadAccessor accessor = (PayloadAccessor) site;
            HttpRequestProbe.RequestPayload info = (HttpRequestProbe.RequestPayload) accessor.__ejt_getPayload();
            if (info != null) {
                info.setUrl(getState().readUrl(base, arg0));
                if (!probeHelper.isDeferredMode()) {
                    accessor.__ejt_setPayload(null);
                    probeHelper.recordRequestTiming(null, info);
                }
            }
        }
    }

    // The recording and tracking flags are read once and passed to createAsyncSite; if no site is
    // created, or the runnable is null, the original runnable is returned unwrapped.
    public Runnable wrapRunnable(Class base, Runnable runnable) {
        if (runnable != null) {
            boolean recordingChain = this.recording;
            boolean trackingChain = isRemoteTracking();
            if (recordingChain || trackingChain) {
                AsyncCallSite asyncCallSite = getState().threadManager.createAsyncSite(trackingChain, recordingChain, 0x8000);
                if (asyncCallSite != null) {
                    return new AsyncRunnable(asyncCallSite, runnable);
                }
            }
        }
        return runnable;
    }

    // The siteName field holds the distributedDataInAgent argument, not the siteName given to the
    // superclass; applyTracking stores it as the accessor's tag.
    public static class TrackedPayload extends HttpRequestProbe.RequestPayload {
        public final String siteName;

        public TrackedPayload(ProbeContext3 probe, String protocol, String siteName, String distributedData, String distributedDataInAgent) {
            super(probe, protocol, siteName, distributedData);
            this.siteName = distributedDataInAgent;
        }
    }
}
