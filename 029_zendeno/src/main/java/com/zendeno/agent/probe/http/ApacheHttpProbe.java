/*
 * Instruments Apache HttpClient classes under org.apache.http, both synchronous and asynchronous,
 * to write a tracking header into outgoing requests and to record request events with their status
 * or failure. On the synchronous path, an enter handler uses trackOutgoing to store a pending
 * payload and tracking value in the thread's ProbeState. Send and prepare handlers stamp that
 * value onto request wrappers made during the call. The return handler sets the status and either
 * records the event or parks it in pendingResponses until release, while the error handler reports
 * the failure. On the asynchronous path the same data lives in an AsyncPayloadHolder: it is linked
 * on the first prepare and consumed by the response, completion and failure callbacks.
 */
package com.zendeno.agent.probe.http;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.AsyncSite;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.async.AsyncPayloadHolder;
import com.zendeno.agent.probe.recording.ProbeContext;
import com.zendeno.agent.probe.support.ArgumentKind;
import com.zendeno.agent.probe.support.MethodDefinition;
import com.zendeno.agent.probe.support.ProbeDefinition;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.LoaderContextType;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Map;

@ProbeDefinition(
        methods = {
                @MethodDefinition(
                        name = "apacheExecuteInternalWrap",
                        arguments = {ArgumentKind.OBJECT, ArgumentKind.OBJECT},
                        withAccessor = true
                ),
                @MethodDefinition(
                        name = "apacheExecuteInternal43",
                        arguments = {ArgumentKind.OBJECT, ArgumentKind.OBJECT},
                        withAccessor = true
                ),
                @MethodDefinition(
                        name = "asyncMinimalStart",
                        arguments = {ArgumentKind.OBJECT, ArgumentKind.OBJECT},
                        withAccessor = true
                ),
                @MethodDefinition(
                        name = "fluent",
                        arguments = {ArgumentKind.RUNNABLE},
                        returnArgument = 0
                ),
        }
)
public class ApacheHttpProbe extends AbstractProbe {

    // Sentinel token stored in an AsyncPayloadHolder once a request was linked but produced no
    // tracking value. Later links then skip header writing instead of tracking again.
    private static final String NO_TRACKING = "<notracking>";

    // Mode values tell trackOutgoing how to turn its context into a host prefix. Plain uses the
    // context as is, parent reads it through readEntity, and root reads it through readContext.
    private static int MODE_PLAIN = 0;

    private static int MODE_PARENT = 1;

    private static int MODE_ROOT = 2;

    // Header name under which tracking values are written into outgoing requests.
    private final String trackingKey;

    // Per-thread state that carries the pending payload and tracking value between the enter, send
    // and return handlers of one synchronous call. Being thread-local, it only links handlers that
    // run on the same thread.
    private final ThreadLocal<ProbeState> threadState;

    // Holds payloads whose response status is already set but whose event waits. Keys are the
    // channel or connection object read from the response, and releaseTracked removes and records
    // the entries.
    private final Map<Object, Object> pendingResponses;

    // Decides which URIs are tracked, how requests are named and reported, and whether the
    // connection map is used.
    private final HttpRequestProbe sitePolicy;

    protected ProbeState currentState() {
        return this.threadState.get();
    }

    public ApacheHttpProbe(boolean recording, String trackingKey, ThreadLocal<ProbeState> threadState, Map<Object, Object> pendingResponses, HttpRequestProbe sitePolicy) {
        super(recording);
        this.threadState = threadState;
        this.trackingKey = trackingKey;
        this.pendingResponses = pendingResponses;
        this.sitePolicy = sitePolicy;
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        // Each entry ties a target class, method and JVM descriptor to a handler name. The options
        // chained onto each entry are read by the interception layer.
        return new InterceptionDefinition[]{
                new InterceptionDefinition(
                        "org.apache.http.impl.client.InternalHttpClient",
                        "doExecute",
                        "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;",
                        206158431232L
                )
                        .handler("apacheExecute")
                        .loaderContext(LoaderContextType.APACHE_4_HTTP),
                new InterceptionDefinition(
                        "org.apache.http.impl.client.MinimalHttpClient",
                        "doExecute",
                        "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;",
                        206158430208L
                )
                        .handler("apacheExecuteMinimal")
                        .arguments(new int[]{0, 1})
                        .loaderContext(LoaderContextType.APACHE_4_HTTP),
                new InterceptionDefinition(
                        "org.apache.http.impl.client.AbstractHttpClient",
                        "doExecute",
                        "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;",
                        206158430208L
                )
                        .handler("apacheExecuteDefault")
                        .arguments(new int[]{0, 1})
                        .loaderContext(LoaderContextType.APACHE_4_HTTP),
                new InterceptionDefinition(
                        "org.apache.http.impl.client.AbstractHttpClient",
                        "execute",
                        "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/HttpResponse;",
                        206158430208L
                )
                        .handler("apacheExecute40")
                        .arguments(new int[]{0, 1})
                        .loaderContext(LoaderContextType.APACHE_4_HTTP),
                new InterceptionDefinition(
                        "org.apache.http.impl.client.DefaultRequestDirector",
                        "rewriteRequestURI",
                        "(Lorg/apache/http/impl/client/RequestWrapper;Lorg/apache/http/conn/routing/HttpRoute;)V",
                        6144L
                )
                        .handler("apacheWrapDefault")
                        .arguments(new int[]{0})
                        .loaderContext(LoaderContextType.APACHE_4_HTTP),
                new InterceptionDefinition(
                        "org/apache/http/client/methods/HttpRequestWrapper",
                        "wrap",
                        "(Lorg/apache/http/HttpRequest;)Lorg/apache/http/client/methods/HttpRequestWrapper;",
                        137438958592L
                )
                        .handler("apacheWrap")
                        .loaderContext(LoaderContextType.APACHE_4_HTTP),
                new InterceptionDefinition(
                        "org.apache.http.conn.HttpClientConnectionManager",
                        "releaseConnection",
                        "(Lorg/apache/http/HttpClientConnection;Ljava/lang/Object;JLjava/util/concurrent/TimeUnit;)V",
                        6160L
                )
                        .handler("apacheRelease")
                        .arguments(new int[]{0}),
                new InterceptionDefinition(
                        "org.apache.http.conn.ClientConnectionManager",
                        "releaseConnection",
                        "(Lorg/apache/http/conn/ManagedClientConnection;JLjava/util/concurrent/TimeUnit;)V",
                        6160L
                )
                        .handler("apacheRelease40")
                        .arguments(new int[]{0}),
                new InterceptionDefinition(
                        "org.apache.http.impl.nio.client.InternalHttpAsyncClient",
                        "execute",
                        "(Lorg/apache/http/nio/protocol/HttpAsyncRequestProducer;Lorg/apache/http/nio/protocol/HttpAsyncResponseConsumer;Lorg/apache/http/protocol/HttpContext;Lorg/apache/http/concurrent/FutureCallback;)Ljava/util/concurrent/Future;",
                        6144L
                )
                        .handler("asyncExecute")
                        .arguments(new int[]{1})
                        .option(1)
                        .loaderContext(LoaderContextType.APACHE_4_HTTP),
                new InterceptionDefinition(
                        "org.apache.http.impl.nio.client.MinimalHttpAsyncClient",
                        "execute",
                        "(Lorg/apache/http/nio/protocol/HttpAsyncRequestProducer;Lorg/apache/http/nio/protocol/HttpAsyncResponseConsumer;Lorg/apache/http/protocol/HttpContext;Lorg/apache/http/concurrent/FutureCallback;)Ljava/util/concurrent/Future;",
                        6144L
                )
                        .handler("asyncExecute")
                        .arguments(new int[]{1})
                        .option(1)
                        .loaderContext(LoaderContextType.APACHE_4_HTTP),
                new InterceptionDefinition(
                        "com/zendeno/agent/callee/ApacheHttpAsyncResponseConsumer",
                        "responseReceived",
                        "(Lorg/apache/http/HttpResponse;)V",
                        34359744512L
                )
                        .handler("asyncReceived")
                        .arguments(new int[]{0})
                        .loaderContext(LoaderContextType.APACHE_4_HTTP),
                new InterceptionDefinition(
                        "com/zendeno/agent/callee/ApacheHttpAsyncResponseConsumer",
                        "responseCompleted",
                        "(Lorg/apache/http/protocol/HttpContext;)V",
                        34359744512L
                )
                        .handler("asyncClosed"),
                new InterceptionDefinition(
                        "com/zendeno/agent/callee/ApacheHttpAsyncResponseConsumer",
                        "close",
                        "()V",
                        34359744512L
                )
                        .handler("asyncClosed"),
                new InterceptionDefinition(
                        "com/zendeno/agent/callee/ApacheHttpAsyncResponseConsumer",
                        "failed",
                        "(Ljava/lang/Exception;)V",
                        34359744512L
                )
                        .handler("asyncFailed")
                        .arguments(new int[]{0}),
                new InterceptionDefinition(
                        "org.apache.http.impl.nio.client.MainClientExec",
                        "prepareRequest",
                        "(Lorg/apache/http/impl/nio/client/InternalState;Lorg/apache/http/impl/nio/client/AbstractClientExchangeHandler;)V",
                        6144L
                )
                        .handler("asyncPrepareRequest")
                        .arguments(new int[]{0, 1})
                        .loaderContext(LoaderContextType.APACHE_4_HTTP),
                new InterceptionDefinition(
                        "org/apache/http/impl/nio/client/InternalState",
                        "setCurrentRequest",
                        "(Lorg/apache/http/client/methods/HttpRequestWrapper;)V",
                        34359744512L
                )
                        .handler("async40SetCurrent")
                        .arguments(new int[]{0})
                        .loaderContext(LoaderContextType.APACHE_4_HTTP),
                new InterceptionDefinition(
                        "org/apache/http/impl/nio/client/DefaultClientExchangeHandlerImpl",
                        "connectionRequestFailed",
                        "(Ljava/lang/Exception;)V",
                        34359744512L
                )
                        .handler("async40ConnectionFailed")
                        .arguments(new int[]{0})
                        .loaderContext(LoaderContextType.APACHE_4_HTTP)
        };
    }

    /**
     * Computes the remote tracking value for an outgoing request and, while recording, creates the request payload.
     * Returns the payload when the call is not deferred, otherwise the tracking value.
     */
    private Object trackOutgoing(boolean deferredBegin, String className, String methodName, Object context, int mode,
                                 Object requestHolder, boolean renewProcessed, ProbeState state, HttpFieldAccessor reader) {
        // Both modes are decided once up front. If neither applies, nothing is read and null is
        // returned.
        boolean trackRemote = this.isRemoteTrackingUpdatePossible();
        boolean trackProfiling = this.recording;
        String trackingValue = null;

        if (trackProfiling || trackRemote) {
            String uri = null;
            Object request = null;
            AsyncSite asyncSite = state.asyncSite;

            if (trackRemote) {
                boolean trackUrl = true;

                // With URL tracking on, the URI comes from the unwrapped request, falling back to
                // the holder's toString, and the policy may veto tracking for it. The profiling
                // branch below reuses the URI read here.
                if (this.sitePolicy.isUrlTrackingEnabled()) {
                    request = reader.unwrapRequest(requestHolder);

                    if (request != null) {
                        uri = reader.readUri(request);
                    }

                    if (uri == null) {
                        uri = requestHolder.toString();
                    }

                    trackUrl = this.sitePolicy.isTrackedUri(state, false, uri);
                }

                if (trackUrl) {
                    // The tracking value comes from, in order: an async site with a nonzero id, a
                    // RequestContext on top of the context stack, or a new call site entered for
                    // className and methodName. An async site with id 0 gives no value.
                    if (asyncSite != null) {
                        if (asyncSite.getId() != 0) {
                            trackingValue = asyncSite.getRemoteStringInAgent();

                            // When deferred, the header is written later by writeTrackingHeader or
                            // by the renewProcessed step at the end.
                            if (!deferredBegin) {
                                reader.writeHeader(requestHolder, this.trackingKey, trackingValue);
                            }
                        }
                    } else {
                        Object sitePayload = state.contextStack.peek();

                        if (sitePayload instanceof HttpRequestProbe.RequestContext) {
                            CallSite callSite = ((HttpRequestProbe.RequestContext) sitePayload).callSite;

                            if (callSite != null) {
                                trackingValue = callSite.getRemoteStringInAgent();

                                if (!deferredBegin) {
                                    reader.writeHeader(requestHolder, this.trackingKey, trackingValue);
                                }
                            }
                        } else {
                            CallSite callSite = state.threadManager.enterCallSite(className, methodName, true);

                            if (callSite != null) {
                                trackingValue = callSite.getRemoteStringInAgent();

                                if (!deferredBegin) {
                                    reader.writeHeader(requestHolder, this.trackingKey, trackingValue);
                                }
                            }
                        }
                    }
                }
            }

            if (trackProfiling) {
                Object hostContext = null;
                String name = "<unknown>";

                // uri is still null here when remote tracking is off or URL tracking is disabled.
                if (uri == null) {
                    request = reader.unwrapRequest(requestHolder);

                    if (request != null) {
                        uri = reader.readUri(request);
                    }

                    if (uri == null) {
                        uri = requestHolder.toString();
                    }
                }

                // The HTTP method is read only with event recording on; otherwise the name stays
                // <unknown>.
                if (request != null && this.eventRecording) {
                    name = reader.readMethod(request);
                }

                // Relative URIs are prefixed with the host taken from the context
                if (context != null && !uri.startsWith("http")) {
                    hostContext = context;

                    // Parent mode reads the host through readEntity and root mode through
                    // readContext; plain mode uses the context itself.
                    if (mode == MODE_PARENT) {
                        hostContext = reader.readEntity(context);
                    } else if (mode == MODE_ROOT) {
                        hostContext = reader.readContext(context);
                    }

                    if (hostContext != null) {
                        if (!uri.isEmpty() && !uri.startsWith("/")) {
                            uri = hostContext + "/" + uri;
                        } else {
                            uri = hostContext + uri;
                        }
                    }
                }

                // A null name from the policy means the request is not reported and no payload is
                // created.
                String reportedName = this.sitePolicy.resolveRequestName(state, true, uri);

                if (reportedName != null) {
                    // The full URL is kept only when the policy reports it.
                    String fullUri = this.sitePolicy.isFullUrlReported() ? uri : null;

                    // Immediate case: the payload embeds the tracking value when there is one, and
                    // it is returned to the caller at once.
                    if (!deferredBegin) {
                        HttpRequestProbe.RequestPayload requestPayload;

                        if (trackingValue == null) {
                            requestPayload = this.sitePolicy.createSimpleRequest(reportedName, fullUri, name);
                        } else {
                            requestPayload = this.sitePolicy.createRequest(reportedName, fullUri, name, trackingValue);
                        }

                        state.threadManager.fillAsync(asyncSite, requestPayload, 32768);
                        return requestPayload;
                    } else {
                        // Deferred case: the payload waits in the thread state for finishResponse,
                        // onAbstractExecuteReturn or failPending to complete it, and the method
                        // goes on to return the tracking value.
                        HttpRequestProbe.RequestPayload asyncRequestPayload = this.sitePolicy.createSimpleRequest(reportedName, fullUri, name);
                        state.threadManager.fillAsync(asyncSite, asyncRequestPayload, 32768);
                        state.pendingPayload = asyncRequestPayload;
                    }
                }
            }
        }

        // Of the callers shown, only onInternalDoExecuteExit passes renewProcessed, so the value
        // is written on the request at exit.
        if (trackingValue != null && renewProcessed) {
            reader.writeHeader(requestHolder, this.trackingKey, trackingValue);
        }

        // Returns the tracking value or null; deferred callers cast it to String.
        return trackingValue;
    }

    public void onInternalDoExecuteEnter(HttpFieldAccessor reader, Object requestWrapper, Object context) {
        this.beginExchange(reader, "org.apache.http.impl.client.InternalHttpClient", "doExecute", context, requestWrapper);
    }

    public void onInternalDoExecuteExit(HttpFieldAccessor reader, Object requestWrapper, Object context) {
        // Runs trackOutgoing at exit with renewProcessed set, so the header is written on the
        // request wrapper itself.
        if (requestWrapper != null) {
            ProbeState state = this.currentState();
            String trackingValue = (String) this.trackOutgoing(true, "org.apache.http.impl.client.InternalHttpClient", "doExecute", context, MODE_PLAIN, requestWrapper, true, state, reader);
            if (trackingValue != null) {
                state.trackingValue = trackingValue;
            }
        }
    }

    public void onInternalDoExecuteReturn(Object response, HttpFieldAccessor reader) {
        this.finishResponse(response, reader);
    }

    /**
     * Completes the pending request payload with the status of a proxied response and either records it
     * or keeps it in the pending map until the connection is released.
     */
    private void finishResponse(Object response, HttpFieldAccessor reader) {
        ProbeState state = this.currentState();
        // trackingValue is cleared first, so later sends on this thread carry no header, whatever
        // the outcome.
        state.trackingValue = null;
        HttpRequestProbe.RequestPayload payload = state.pendingPayload;

        if (payload != null) {
            // The payload is taken off the state before any check. If the response is null or its
            // shape is not matched below, no event is recorded for it.
            state.pendingPayload = null;

            if (response != null) {
                Object responseEntry = null;
                String className = response.getClass().getName();

                // Only two shapes match: the HttpResponseProxy class itself, or a JDK dynamic
                // proxy whose handler is a ResponseProxyHandler. In the second case the handler,
                // not the response, is the source of the map key.
                if (className.equals("org.apache.http.impl.execchain.HttpResponseProxy")) {
                    responseEntry = response;
                } else if (className.startsWith("com.sun.proxy.") || className.startsWith("jdk.proxy")) {
                    try {
                        // Proxy.getInvocationHandler throws IllegalArgumentException for
                        // non-proxies. That and any other throwable leave responseEntry null.
                        InvocationHandler handler = Proxy.getInvocationHandler(response);

                        if (handler != null && handler.getClass().getName().equals("org.apache.http.impl.execchain.ResponseProxyHandler")) {
                            responseEntry = handler;
                        }
                    } catch (Throwable ignored) {
                        // not a proxy with an accessible handler; the response stays unresolved
                    }
                }

                if (responseEntry != null) {
                    // The status is read from the response itself, while the map key comes from
                    // responseEntry through readChannel.
                    payload.setStatusCode(reader.readStatusCode(response));

                    // With the connection map, the event waits until the keyed entry is released.
                    // A missing key records it right away.
                    if (this.sitePolicy.usesConnectionMap()) {
                        Object key = reader.readChannel(responseEntry);

                        if (key != null) {
                            this.pendingResponses.put(key, payload);
                        } else {
                            this.sitePolicy.recordRequestEvent(state.threadManager, payload);
                        }
                    } else {
                        this.sitePolicy.recordRequestEvent(state.threadManager, payload);
                    }
                }
            }
        }
    }

    public void onInternalDoExecuteError(Throwable throwable) {
        this.failPending(throwable);
    }

    private void failPending(Throwable throwable) {
        ProbeState state = this.currentState();
        // Clears the thread state as finishResponse does, then reports the failure against the
        // pending payload, if any.
        state.trackingValue = null;
        HttpRequestProbe.RequestPayload requestPayload = state.pendingPayload;

        if (requestPayload != null) {
            state.pendingPayload = null;
            this.sitePolicy.reportRequestFailure(state.threadManager, throwable, requestPayload);
        }
    }

    public void onMinimalDoExecuteEnter(HttpFieldAccessor reader, Object context, Object requestWrapper) {
        this.beginExchange(reader, "org.apache.http.impl.client.MinimalHttpClient", "doExecute", context, requestWrapper);
    }

    private void beginExchange(HttpFieldAccessor reader, String className, String methodName, Object context, Object request) {
        // Null requests are ignored, so no state is created.
        if (request != null) {
            ProbeState profileState = this.currentState();
            // Deferred mode puts the payload into state.pendingPayload for the return handlers.
            // The tracking value goes into state.trackingValue for writeTrackingHeader.
            String trackingValue = (String) this.trackOutgoing(true, className, methodName, context, MODE_PLAIN, request, false, profileState, reader);
            if (trackingValue != null) {
                profileState.trackingValue = trackingValue;
            }
        }
    }

    public void onMinimalDoExecuteReturn(Object response, HttpFieldAccessor reader) {
        this.finishResponse(response, reader);
    }

    public void onMinimalDoExecuteError(Throwable throwable) {
        this.failPending(throwable);
    }

    public void onAbstractDoExecuteEnter(HttpFieldAccessor reader, Object context, Object requestWrapper) {
        this.beginExchange(reader, "org.apache.http.impl.client.AbstractHttpClient", "doExecute", context, requestWrapper);
    }

    public void onAbstractDoExecuteReturn(Object response, HttpFieldAccessor reader) {
        // Returns from AbstractHttpClient.doExecute are completed like those from execute, reading
        // the map key with readConnection.
        this.onAbstractExecuteReturn(response, reader);
    }

    public void onAbstractDoExecuteError(Throwable throwable) {
        // Errors from both AbstractHttpClient hooks end in failPending through the
        // MinimalHttpClient error handler.
        this.onMinimalDoExecuteError(throwable);
    }

    public void onAbstractExecuteEnter(HttpFieldAccessor reader, Object context, Object requestWrapper) {
        this.beginExchange(reader, "org.apache.http.impl.client.AbstractHttpClient", "execute", context, requestWrapper);
    }

    public void onAbstractExecuteReturn(Object response, HttpFieldAccessor reader) {
        // Unlike finishResponse, no response type is checked. Any non-null response gets a status,
        // and the map key comes from readConnection.
        ProbeState state = this.currentState();
        state.trackingValue = null;
        HttpRequestProbe.RequestPayload payload = state.pendingPayload;

        if (payload != null) {
            state.pendingPayload = null;
            if (response != null) {
                payload.setStatusCode(reader.readStatusCode(response));

                if (this.sitePolicy.usesConnectionMap()) {
                    Object key = reader.readConnection(response);
                    if (key != null) {
                        this.pendingResponses.put(key, payload);
                    } else {
                        this.sitePolicy.recordRequestEvent(state.threadManager, payload);
                    }
                } else {
                    this.sitePolicy.recordRequestEvent(state.threadManager, payload);
                }
            }
        }
    }

    public void onAbstractExecuteError(Throwable throwable) {
        this.onMinimalDoExecuteError(throwable);
    }

    public void onRequestSend(Object requestWrapper, HttpFieldAccessor reader) {
        // Stamps the stored tracking value onto a request object made during the call.
        this.writeTrackingHeader(requestWrapper, reader);
    }

    /**
     * Writes the tracking value stored for the current thread into the given request.
     */
    private void writeTrackingHeader(Object target, HttpFieldAccessor accessor) {
        if (target != null) {
            // Set by beginExchange on this thread and null outside an exchange, in which case
            // nothing is written.
            String tracking = this.currentState().trackingValue;

            if (tracking != null) {
                accessor.writeHeader(target, this.trackingKey, tracking);
            }
        }
    }

    public void onRequestPrepared(HttpFieldAccessor accessor, Object header) {
        this.writeTrackingHeader(header, accessor);
    }

    public void onConsumerClosed(Object payload) {
        this.releaseTracked(payload);
    }

    public void onConsumerCompleted(Object payload) {
        this.releaseTracked(payload);
    }

    /**
     * Removes the payload stored for the given key and records it when the connection map is in use.
     */
    private void releaseTracked(Object target) {
        // The argument is used directly as the map key, and the stored payload is recorded with a
        // null thread manager.
        if (this.recording && this.sitePolicy.usesConnectionMap()) {
            // remove makes each stored payload recorded at most once, even when both close and
            // complete arrive for the same key.
            HttpRequestProbe.RequestPayload payload = (HttpRequestProbe.RequestPayload) this.pendingResponses.remove(target);

            if (payload != null) {
                this.sitePolicy.recordRequestEvent((ProbeThreadManager) null, payload);
            }
        }
    }

    /**
     * Resolves wrapper objects only when recording or remote tracking needs the inner target.
     */
    public Object unwrapObject(HttpFieldAccessor reader, Object target) throws Throwable {
        // When neither recording nor remote tracking is on, the target is returned without being
        // read.
        if (target != null && (this.recording || this.isRemoteTracking())) {
            try {
                Object raw = reader.readRaw(target);
                // A null inner object falls back to the target itself.
                if (raw == null) {
                    return target;
                } else {
                    return raw;
                }
            } catch (Throwable throwable) {
                // Read failures go to handleThrowable, and the original target is returned so the
                // intercepted call goes on.
                this.handleThrowable(throwable);
                return target;
            }
        } else {
            return target;
        }
    }

    public void onAsyncStart(HttpFieldAccessor reader, Object handler, Object future) {
        // The future must be an AsyncPayloadHolder to carry the tracking state. The handler serves
        // as the host source, and the request is read from it with readHost.
        if ((this.recording || this.isRemoteTracking()) && handler != null && future instanceof AsyncPayloadHolder) {
            AsyncPayloadHolder holder = (AsyncPayloadHolder) future;
            this.linkAsyncPayload("org.apache.http.impl.nio.client.MinimalClientExchangeHandlerImpl", "start", null, handler, MODE_PARENT, holder, reader);
        }
    }

    public void onAsyncPrepare(HttpFieldAccessor reader, Object state, Object payload) {
        if (state != null && (this.recording || this.isRemoteTracking())) {
            // The holder is whatever readResponse returns for the state; other objects are
            // skipped.
            Object response = reader.readResponse(state);
            if (response instanceof AsyncPayloadHolder) {
                AsyncPayloadHolder holder = (AsyncPayloadHolder) response;
                this.linkAsyncPayload("org.apache.http.impl.nio.client.MainClientExec", "prepareRequest", null, payload, MODE_PARENT, holder, reader);
            }
        }
    }

    public void onAsyncPrepareState(HttpFieldAccessor reader, Object state, Object payload) {
        // Here the payload argument is the request itself, and the state is the host source, read
        // in root mode.
        if (payload != null && state != null && (this.recording || this.isRemoteTracking())) {
            Object response = reader.readResponse(state);
            if (response instanceof AsyncPayloadHolder) {
                AsyncPayloadHolder holder = (AsyncPayloadHolder) response;
                this.linkAsyncPayload("org.apache.http.impl.nio.client.InternalState", "prepareRequest", payload, state, MODE_ROOT, holder, reader);
            }
        }
    }

    /**
     * Links an async request to the holder so later callbacks can reuse either the existing remote token or the reported request payload.
     */
    private void linkAsyncPayload(String target, String methodName, Object actual, Object methodStack, int newSite, AsyncPayloadHolder holder,
                                  HttpFieldAccessor reader) {
        ProbeState profileState = this.currentState();
        // Holder data is null until the first link, then holds the token or NO_TRACKING. Every
        // later request of the same exchange reuses that token instead of creating another
        // payload.
        String tracked = (String) holder.__ejt_getData();

        if (tracked != null) {
            // Identity comparison with the sentinel constant this method stores.
            if (tracked != NO_TRACKING) {
                Object context = actual;

                // Without an explicit request, it is read from methodStack with readHost.
                if (context == null) {
                    context = reader.readHost(methodStack);
                }

                if (context != null) {
                    reader.writeHeader(context, this.trackingKey, tracked);
                }
            }
        } else {
            Object context = actual;

            if (context == null) {
                context = reader.readHost(methodStack);
            }

            if (context != null) {
                // Immediate mode: trackOutgoing writes the header itself and returns a payload, a
                // tracking string or null. methodStack acts as the host context, and the resolved
                // request is the header target.
                Object result = this.trackOutgoing(false, target, methodName, methodStack, newSite, context, false, profileState, reader);
                String token = NO_TRACKING;
                HttpRequestProbe.RequestPayload payload = null;

                // A TrackedPayload yields both payload and token. A plain payload leaves the token
                // as NO_TRACKING, a string yields only the token, and null keeps both defaults.
                if (result instanceof TrackedPayload) {
                    TrackedPayload trackedPayload = (TrackedPayload) result;
                    payload = trackedPayload;
                    token = trackedPayload.trackingValue;
                } else if (result instanceof HttpRequestProbe.RequestPayload) {
                    payload = (HttpRequestProbe.RequestPayload) result;
                } else if (result instanceof String) {
                    token = (String) result;
                }

                // Data is set even when no value was found, so the holder is linked only once. If
                // the request could not be read, data stays null and a later call tries again.
                holder.__ejt_setPayload(payload);
                holder.__ejt_setData(token);
            }
        }
    }

    public void onAsyncFailure(HttpFieldAccessor reader, Object state, Exception throwable) {
        // Failures are reported only while recording, and the holder is read from the state
        // through readFuture.
        if (this.recording && state != null && throwable != null) {
            Object pending = reader.readFuture(state);
            if (pending instanceof AsyncPayloadHolder) {
                this.failAsync(throwable, (AsyncPayloadHolder) pending);
            }
        }
    }

    public void onAsyncFailureMarked(Object pending, Exception throwable) {
        if (this.recording && throwable != null) {
            // The cast assumes pending is an AsyncPayloadHolder; any other object throws
            // ClassCastException.
            this.failAsync(throwable, (AsyncPayloadHolder) pending);
        }
    }

    private void failAsync(Exception throwable, AsyncPayloadHolder target) {
        // The payload is cleared before reporting, so a later response or completion callback
        // finds nothing and records nothing more.
        HttpRequestProbe.RequestPayload payload = (HttpRequestProbe.RequestPayload) target.__ejt_getPayload();

        if (payload != null) {
            target.__ejt_setPayload(null);
            this.sitePolicy.reportRequestFailure((ProbeThreadManager) null, (Throwable) throwable, payload);
        }
    }

    public void onAsyncCompleted(Object pending) {
        // Completion records the event only with the connection map; without it onAsyncResponse
        // has already done so.
        if (this.recording && this.sitePolicy.usesConnectionMap()) {
            AsyncPayloadHolder holder = (AsyncPayloadHolder) pending;
            HttpRequestProbe.RequestPayload payload = (HttpRequestProbe.RequestPayload) holder.__ejt_getPayload();

            if (payload != null) {
                holder.__ejt_setPayload(null);
                this.sitePolicy.recordRequestEvent((ProbeThreadManager) null, payload);
            }
        }
    }

    public void onAsyncResponse(HttpFieldAccessor reader, Object pending, Object response) {
        if (this.recording && response != null) {
            AsyncPayloadHolder holder = (AsyncPayloadHolder) pending;
            HttpRequestProbe.RequestPayload payload = (HttpRequestProbe.RequestPayload) holder.__ejt_getPayload();

            if (payload != null) {
                // The status is always set. Without the connection map the payload is cleared and
                // recorded here; otherwise it stays for onAsyncCompleted.
                payload.setStatusCode(reader.readStatusCode(response));

                if (!this.sitePolicy.usesConnectionMap()) {
                    holder.__ejt_setPayload(null);
                    this.sitePolicy.recordRequestEvent((ProbeThreadManager) null, payload);
                }
            }
        }
    }

    public Runnable wrapRunnable(Runnable runnable) {
        if (runnable != null) {
            boolean recording = this.recording;
            boolean requiresTracking = this.isRemoteTracking();

            if (recording || requiresTracking) {
                ProbeState profileState = this.currentState();
                // Creates an AsyncSite from the current thread's manager and wraps the runnable
                // with it. A null site, or neither mode active, returns the runnable unchanged.
                AsyncSite asyncSite = profileState.threadManager.createAsyncSite(requiresTracking, recording, 32768);

                if (asyncSite != null) {
                    return new AsyncRunnableWrapper(asyncSite, runnable);
                }
            }
        }

        return runnable;
    }

    // Request payload that also carries its tracking value, which linkAsyncPayload reads back and
    // stores as the holder's token.
    public static class TrackedPayload extends HttpRequestProbe.RequestPayload {
        public final String trackingValue;

        public TrackedPayload(ProbeContext probeContext, String requestName, String fullUri, String method, String tracking) {
            super(probeContext, requestName, fullUri, method);
            this.trackingValue = tracking;
        }
    }
}
