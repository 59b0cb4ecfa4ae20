/*
 * Instruments the Apache HttpClient classic and async clients so that each outgoing request can
 * carry a remote-tracking string and be recorded as a RequestPayload. For classic calls,
 * wrapRequestArgs resolves the string and the payload on entry and keeps them in the per-thread
 * ProbeThreadState. onMethodReturn or onMethodThrow then clears that state and either completes or
 * fails the payload. For async calls, results, callbacks, producers and consumers are replaced by
 * OkHttpCallState wrappers whose data links back to an AsyncSite, so later hooks can find the
 * payload on another thread. When body timing is on, completion waits until the response is
 * released, using either the shared pendingPayloads map or the call state's payload.
 */
package com.zendeno.agent.probe.httpclient;

import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.AsyncSite;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.ProbeBase;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.httpclient.HttpClientProbe.RequestContext;
import com.zendeno.agent.probe.httpclient.HttpClientProbe.RequestPayload;
import com.zendeno.agent.probe.support.AsyncHook;
import com.zendeno.agent.probe.support.AsyncHookType;
import com.zendeno.agent.probe.support.AsyncHooks;
import com.zendeno.agent.probe.wrapper.OkHttpCallState;
import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.agent.probe.structures.InterceptionMethod;

import java.util.concurrent.ConcurrentMap;

/**
 * Declares one async hook of type RUNNABLE at index 0. The Runnable handling in this class is
 * wrapRunnable, which captures an AsyncSite for the task.
 */
@AsyncHooks(value = { @AsyncHook(name = "fluent", type = AsyncHookType.RUNNABLE, index = 0) })
public class ApacheHttpClientProbe extends ProbeBase {

    // Internal slash-separated names of the callee classes whose produce, send, consume, release
    // and failure methods are intercepted in the async branch of getInterceptionMethods.
    final static String responseConsumerClass = "com/jprofiler/agent/callee/Apache5HttpAsyncResponseConsumer";
    final static String requestProducerClass = "com/jprofiler/agent/callee/Apache5HttpAsyncRequestProducer";
    final static String requestChannelClass = "com/jprofiler/agent/callee/Apache5RequestChannel";
    final static String exchangeClass = "com/jprofiler/agent/callee/Apache5Exchange";

    // Dotted name of the classic runtime class whose releaseEndpoint, discardEndpoint and cancel
    // methods are all routed to the release handler.
    private static final String internalExecRuntimeClass = "org.apache.hc.client5.http.impl.classic.InternalExecRuntime";

    // Per-thread state holding the pending payload, the remote string, the tracker and the async
    // site between the entry hook and the exit hook of a call on that thread.
    private final ThreadLocal<ProbeThreadState> threadState;
    // Key passed to every RequestWrapper.wrap call together with the remote string.
    private final String wrapperKey;
    // Maps a classic response's call key to its RequestPayload. onMethodReturn fills it when
    // completion must wait for body timing, and releasePendingPayload drains it.
    private final ConcurrentMap<Object, Object> pendingPayloads;
    // Receives payload completions from finishAsyncTiming and failures from onMethodThrow and
    // onAsyncError.
    private final HttpClientProbe payloadHandler;

    // Stores the collaborators as given. The thread-local and the map are the caller's instances,
    // not ones created here, so state kept in them is visible to whoever else holds them.
    public ApacheHttpClientProbe(boolean p, String key, ThreadLocal<ProbeThreadState> cs, ConcurrentMap<Object, Object> e, HttpClientProbe payloadHandler) {
        super(p);
        this.threadState = cs;
        wrapperKey = key;
        pendingPayloads = e;
        this.payloadHandler = payloadHandler;
    }

    // Every caller dereferences the result without a null check, so the thread-local must yield a
    // state object on any thread that reaches a hook.
    protected ProbeThreadState getThreadState() {
        return threadState.get();
    }

    // Builds the interception table. The two classic doExecute entries are always present and both
    // bind the execute handler. The async, exchange, producer, channel, consumer and release
    // entries are added only under the flag checked below.
    public InterceptionMethod[] getInterceptionMethods() {
        // @formatter:off
        InterceptionMethod[] array = new InterceptionMethod[] {
            new InterceptionMethodBuilder("org.apache.hc.client5.http.impl.classic.InternalHttpClient", "doExecute",
                  "(Lorg/apache/hc/core5/http/HttpHost;Lorg/apache/hc/core5/http/ClassicHttpRequest;" +
                      "Lorg/apache/hc/core5/http/protocol/HttpContext;)" +
                      "Lorg/apache/hc/client5/http/impl/classic/CloseableHttpResponse;", 0)
                .handler("execute").passArgs(0, 1).replaceArg(1).flags(3),
            new InterceptionMethodBuilder("org.apache.hc.client5.http.impl.classic.MinimalHttpClient", "doExecute",
                  "(Lorg/apache/hc/core5/http/HttpHost;Lorg/apache/hc/core5/http/ClassicHttpRequest;" +
                      "Lorg/apache/hc/core5/http/protocol/HttpContext;)" +
                      "Lorg/apache/hc/client5/http/impl/classic/CloseableHttpResponse;", 0)
                .handler("execute").passArgs(0, 1).replaceArg(1).flags(3),
        };
        // Without this flag only the classic doExecute paths are instrumented. No async hooks and
        // no endpoint-release hooks are registered.
        if (zendeno) {
            // The two InternalAbstractHttpAsyncClient.doExecute entries share one signature but
            // bind different handlers. The first passes the producer and consumer and replaces the
            // producer (argument 1). The second passes and replaces only the consumer (argument
            // 2).
            array = combine(new InterceptionMethod[] {
                    new InterceptionMethodBuilder(internalExecRuntimeClass, "releaseEndpoint", "()V", 6144)
                        .handler("release"),
                    new InterceptionMethodBuilder(internalExecRuntimeClass, "discardEndpoint", "()V", 6144)
                        .handler("release"),
                    new InterceptionMethodBuilder(internalExecRuntimeClass, "cancel", "()Z", 6144)
                        .handler("release"),
                    new InterceptionMethodBuilder("org.apache.hc.client5.http.impl.async.InternalAbstractHttpAsyncClient",
                          "doExecute", "(Lorg/apache/hc/core5/http/HttpHost;" +
                                    "Lorg/apache/hc/core5/http/nio/AsyncRequestProducer;" +
                                    "Lorg/apache/hc/core5/http/nio/AsyncResponseConsumer;" +
                                    "Lorg/apache/hc/core5/http/nio/HandlerFactory;" +
                                    "Lorg/apache/hc/core5/http/protocol/HttpContext;" +
                                    "Lorg/apache/hc/core5/concurrent/FutureCallback;)" +
                                    "Ljava/util/concurrent/Future;", 6144)
                        .handler("asyncExecuteProducer").passArgs(1, 2).replaceArg(1).flags(3),
                    new InterceptionMethodBuilder("org.apache.hc.client5.http.impl.async.InternalAbstractHttpAsyncClient",
                          "doExecute", "(Lorg/apache/hc/core5/http/HttpHost;" +
                                    "Lorg/apache/hc/core5/http/nio/AsyncRequestProducer;" +
                                    "Lorg/apache/hc/core5/http/nio/AsyncResponseConsumer;" +
                                    "Lorg/apache/hc/core5/http/nio/HandlerFactory;" +
                                    "Lorg/apache/hc/core5/http/protocol/HttpContext;" +
                                    "Lorg/apache/hc/core5/concurrent/FutureCallback;)" +
                                    "Ljava/util/concurrent/Future;", 6144)
                        .handler("asyncExecuteConsumer").passArgs(new int[] {2}).replaceArg(2).flags(3),
                    new InterceptionMethodBuilder("org.apache.hc.client5.http.impl.async.MinimalHttpAsyncClient",
                          "execute", "(Lorg/apache/hc/core5/http/nio/AsyncClientExchangeHandler;" +
                                    "Lorg/apache/hc/core5/http/nio/HandlerFactory;" +
                                    "Lorg/apache/hc/core5/http/protocol/HttpContext;)" +
                                    "Lorg/apache/hc/core5/concurrent/Cancellable;", 6144)
                        .handler("asyncExecuteExchange").passArgs(new int[] {0}).replaceArg(0).flags(3),
                    new InterceptionMethodBuilder("org.apache.hc.client5.http.impl.async.MinimalH2AsyncClient",
                          "execute", "(Lorg/apache/hc/core5/http/nio/AsyncClientExchangeHandler;" +
                                    "Lorg/apache/hc/core5/http/nio/HandlerFactory;" +
                                    "Lorg/apache/hc/core5/http/protocol/HttpContext;)" +
                                    "Lorg/apache/hc/core5/concurrent/Cancellable;", 6144)
                        .handler("asyncExecuteExchange").passArgs(new int[] {0}).replaceArg(0).flags(3),
                    new InterceptionMethodBuilder("org/apache/hc/client5/http/impl/async/MinimalHttpAsyncClient$" +
                            "InternalAsyncClientEndpoint",
                          "execute", "(Lorg/apache/hc/core5/http/nio/AsyncClientExchangeHandler;" +
                                    "Lorg/apache/hc/core5/http/nio/HandlerFactory;" +
                                    "Lorg/apache/hc/core5/http/protocol/HttpContext;)V",
                          6144)
                        .handler("internalExecuteExchange").passArgs(new int[] {0}).replaceArg(0).flags(3),
                    new InterceptionMethodBuilder(exchangeClass, "produceRequest",
                          "(Lorg/apache/hc/core5/http/nio/RequestChannel;" +
                            "Lorg/apache/hc/core5/http/protocol/HttpContext;)V", 6144)
                        .handler("exchangeProduceRequest").passArgs(new int[] {0}).replaceArg(0).flags(3),
                    new InterceptionMethodBuilder(exchangeClass, "consumeResponse",
                          "(Lorg/apache/hc/core5/http/HttpResponse;" +
                              "Lorg/apache/hc/core5/http/EntityDetails;" +
                              "Lorg/apache/hc/core5/http/protocol/HttpContext;)V",
                          6144)
                        .handler("consumeResponse").passArgs(0, 1).flags(3),
                    new InterceptionMethodBuilder(exchangeClass, "releaseResources", "()V", 6144)
                        .handler("releaseResources"),
                    new InterceptionMethodBuilder(exchangeClass, "failed", "(Ljava/lang/Exception;)V", 6144)
                        .handler("failed").passArgs(new int[] {0}),
                    new InterceptionMethodBuilder(requestProducerClass, "sendRequest",
                          "(Lorg/apache/hc/core5/http/nio/RequestChannel;Lorg/apache/hc/core5/http/protocol/HttpContext;)V",
                          6144)
                        .handler("producerSendRequest").passArgs(new int[] {0}).replaceArg(0).flags(3),
                    new InterceptionMethodBuilder(requestChannelClass, "sendRequest",
                          "(Lorg/apache/hc/core5/http/HttpRequest;Lorg/apache/hc/core5/http/EntityDetails;" +
                            "Lorg/apache/hc/core5/http/protocol/HttpContext;)V", 6144)
                        .handler("channelSendRequest").passArgs(new int[] {0}).replaceArg(0).flags(3),
                    new InterceptionMethodBuilder(responseConsumerClass, "releaseResources", "()V", 6144)
                        .handler("releaseResources"),
                    new InterceptionMethodBuilder(responseConsumerClass, "consumeResponse",
                          "(Lorg/apache/hc/core5/http/HttpResponse;Lorg/apache/hc/core5/http/EntityDetails;" +
                            "Lorg/apache/hc/core5/http/protocol/HttpContext;" +
                            "Lorg/apache/hc/core5/concurrent/FutureCallback;)V", 6144)
                        .handler("consumeResponse").passArgs(0, 1).flags(3),
                    new InterceptionMethodBuilder(responseConsumerClass, "failed", "(Ljava/lang/Exception;)V", 6144)
                        .handler("failed").passArgs(new int[] {0}),
                },
                array);
        }

        return array;
        // @formatter:on
    }

    // Returns the remote string for one call and, while recording, attaches a new RequestPayload
    // to either the call state or the thread state. The string comes from one of three sources:
    // the AsyncSite for async calls, the CallSite of an active RequestContext, or a freshly
    // entered call site. A tracking script can block all three by rejecting the URL. The result is
    // null when neither recording nor remote tracking is possible, or when no source yields a
    // string.
    private String resolveRemoteString(OkHttpCallState callState, AsyncSite asyncSite, Class<?> clazz,
            String methodName, Object target, Object request, ProbeThreadState cs, ProbeReflectionAccessor accessor) {
        // Both flags are read once into locals, so every branch below sees the same values for the
        // whole call.
        boolean remoteTracking = isRemoteTrackingUpdatePossible();
        boolean recording = this.recording;
        String remoteString = null;
        if (recording || remoteTracking) {
            String u = null;
            if (remoteTracking) {
                boolean b = true;
                // The URL is built here only when a tracking script exists. Otherwise u stays null
                // and the recording branch builds it lazily, and b stays true so tracking goes
                // ahead unfiltered.
                if (HttpClientProbe.trackingScript != null) {
                    u = buildTrackingKey(accessor, cs, clazz, request, target);
                    b = HttpClientProbe.shouldTrackUrl(u, HttpClientProbe.trackingScript);
                }
                if (b) {
                    if (asyncSite != null) {
                        // An async site whose id is 0 yields no string, so the request is left
                        // unwrapped.
                        if (asyncSite.getId() != 0) {
                            remoteString = asyncSite.getRemoteStringInAgent();
                        }
                    } else {
                        Object requestProbe = cs.probe.getRequestProbe();
                        if (requestProbe instanceof RequestContext) {
                            CallSite callSite = ((RequestContext) requestProbe).callSite;
                            if (callSite != null) {
                                remoteString = callSite.getRemoteStringInAgent();
                            }
                        } else {
                            // Enters a call site named after the intercepted class and method. A
                            // returned id of 0 means no site, so no string is produced.
                            int i = cs.tracker.enterCallSite(clazz.getName(), methodName, true);
                            if (i != 0) {
                                remoteString = CallSite.getRemoteString(i);
                            }
                        }
                    }
                }
            }

            if (recording) {
                // Reuses the URL from the tracking branch when it was already built there,
                // avoiding a second reflective read.
                if (u == null) {
                    u = buildTrackingKey(accessor, cs, clazz, request, target);
                }
                // The location stays <unknown> unless event recording is on, which skips the
                // describe call.
                String loc = "<unknown>";
                if (eventRecording) {
                    loc = accessor.describe(request);
                }
                // A null name from the hotspot script means the request is not recorded at all, so
                // no payload is created even though a remote string may still be returned.
                String requestName = HttpClientNames.nameFromScript(u, HttpClientProbe.hotspotScript);
                if (requestName != null) {
                    // The URL is kept in the payload only when recordUrls is set. The request name
                    // is stored either way.
                    u = HttpClientProbe.recordUrls ? u : null;
                    RequestPayload rp = new RequestPayload(contextImpl, requestName, u, loc);
                    cs.tracker.fillAsync(asyncSite, rp, 32768);
                    // Async calls keep the payload on their call state, where recordAsyncResponse,
                    // finishAsyncPayload and onAsyncError look for it. Classic calls keep it on
                    // the thread state for onMethodReturn or onMethodThrow.
                    if (callState != null) {
                        callState.__ejt_setPayload(rp);
                    } else {
                        cs.payload = rp;
                    }
                }
            }
        }
        return remoteString;
    }

    private String buildTrackingKey(ProbeReflectionAccessor ra, ProbeThreadState cs, Class<?> clazz,
            Object request, Object target) {

        Object uri = ra.getUri(request);
        if (uri == null) {
            uri = ra.getUrl(request);
        }
        String u = String.valueOf(uri);
        // Any value starting with http, including https, counts as absolute and is left as is.
        // With a null target nothing is prefixed. An empty value becomes the target text alone.
        if (target != null && !u.startsWith("http")) {
            if (u.length() > 0 && !u.startsWith("/")) {
                u = target.toString() + '/' + u;
            } else {
                u = target.toString() + u;
            }
        }
        return u;
    }

    // Exit hook for a classic execute. It first clears the thread's remote string and payload so
    // the next call on this thread starts fresh, then stores the status code. With body timing on
    // and a response that has a call key, completion is deferred to releasePendingPayload.
    // Otherwise a non-null result completes the payload at once. A null result drops the payload
    // without completing or failing it.
    public void onMethodReturn(Object result, Class<?> clazz, ApacheRequestContext method) {
        ProbeThreadState cs = getThreadState();
        cs.remoteString = null;
        RequestPayload rp = cs.payload;
        if (rp != null) {
            cs.payload = null;
            if (result != null) {
                ProbeReflectionAccessor ra = cs.accessorFor(method);
                rp.setStatusCode(ra.readStatusCode(clazz, result));
                // The class name is compared exactly, so a subclass of the response type is
                // completed immediately rather than deferred.
                if (HttpClientProbe.bodyTiming && result.getClass().getName().equals("org.apache.hc.client5.http.impl.classic.CloseableHttpResponse")) {
                    Object key = ra.getCallKey(result);
                    if (key != null) {
                        pendingPayloads.put(key, rp);
                    } else {
                        finishAsyncTiming(rp);
                    }
                } else {
                    finishAsyncTiming(rp);
                }
            }
        }
    }

    // Completes a payload by computing its async time, reporting it to payloadHandler, and finally
    // handing it back through contextImpl.releasePayload.
    private void finishAsyncTiming(RequestPayload rp) {
        ZendeNoThreadManager.calculateAsyncTime(rp);
        payloadHandler.recordRequestCompletion(rp);
        contextImpl.releasePayload(rp);
    }

    // Exception exit hook for a classic execute. It clears the thread state like onMethodReturn,
    // but reports the throwable through recordFailure instead of running finishAsyncTiming.
    public void onMethodThrow(Throwable t, Class<?> clazz, ApacheRequestContext method) {
        ProbeThreadState cs = getThreadState();
        cs.remoteString = null;
        RequestPayload rp = cs.payload;
        if (rp != null) {
            cs.payload = null;
            payloadHandler.recordFailure(t, rp);
        }
    }

    // Entry hook for a classic execute, where args2 is the request and args1 the target host used
    // to prefix relative URLs. When a remote string is resolved, the request is replaced by a
    // wrapper that carries it and wrapperKey. A null request is returned untouched without
    // touching thread state.
    public Object wrapRequestArgs(Class<?> clazz, ApacheRequestContext method, Object args0, Object args1, Object args2,
            Class<?> abstractHttpMessageClass) {
        Object clientRequest = args2;
        if (clientRequest != null) {
            ProbeThreadState cs = getThreadState();
            String remoteString = resolveRemoteString(null, cs.asyncSite, clazz, "doExecute",
                    args1, clientRequest, cs, cs.accessorFor(method));
            if (remoteString != null) {
                try {
                    // The remote string is stored on the thread before wrapping, so it stays set
                    // even if wrap throws. In that case the throwable goes to ProbeHandler and the
                    // unwrapped request is returned.
                    cs.remoteString = remoteString;
                    clientRequest = method.getRequestWrapper().wrap(clientRequest, wrapperKey, remoteString);
                } catch (Throwable th) {
                    ProbeHandler.handleThrowable(th);
                }
            }
        }
        return clientRequest;
    }

    // Completes a payload that onMethodReturn deferred, looked up by state. Because remove takes
    // the entry out, a second release with the same key finds nothing and does nothing. Nothing
    // happens when recording or body timing is off, and any stored entry then stays in the map.
    public void releasePendingPayload(Class<?> clazz, Object state) {
        if (recording && HttpClientProbe.bodyTiming) {
            RequestPayload payload = (RequestPayload) pendingPayloads.remove(state);
            if (payload != null) {
                finishAsyncTiming(payload);
            }
        }
    }

    // Wraps an async result in a call state carrying a new AsyncSite. Results whose class is an
    // inner class of MinimalHttpAsyncClient or lies under com.zendeno.agent are returned
    // unchanged. Any failure is handled and the original result is returned.
    public Object wrapAsyncResult(Class<?> clazz, ApacheRequestContext method, Object target, Object result, Class<?> cancellable) throws Throwable {
        if (result != null && (recording || isRemoteTracking())) {
            try {
                String resultClassName = result.getClass().getName();
                if (!resultClassName.startsWith("org.apache.hc.client5.http.impl.async.MinimalHttpAsyncClient$") &&
                        !resultClassName.startsWith("com.zendeno.agent")) {
                    result = createAsyncPayload(method, result, cancellable);
                }
            } catch (Throwable t) {
                handleThrowable(t);
            }
        }
        return result;
    }

    // Same as wrapAsyncResult but without the class-name filter. createAsyncPayload catches its
    // own failures.
    public Object wrapAsyncInvocation(Class<?> clazz, ApacheRequestContext method, Object target, Object result, Class<?> futureClass) throws Throwable {
        if (result != null && (recording || isRemoteTracking())) {
            result = createAsyncPayload(method, result, futureClass);
        }
        return result;
    }

    // Creates an AsyncSite on the current thread and wraps result in a new call state holding the
    // site as data. A null site, a null call state or any throwable leaves result unchanged.
    private Object createAsyncPayload(ApacheRequestContext method, Object result, Class<?> futureClass) throws Throwable {
        try {
            ProbeThreadState cs = getThreadState();
            AsyncSite asyncSite = cs.tracker.createAsyncSite(tracking, recording, 32768);
            if (asyncSite == null) {
                return result;
            }
            ProbeReflectionAccessor ra = cs.accessorFor(method);
            OkHttpCallState callState = ra.newCallState(result, futureClass);
            if (callState == null) {
                return result;
            }
            callState.__ejt_setData(asyncSite);
            return callState;
        } catch (Throwable t) {
            handleThrowable(t);
            return result;
        }
    }

    // Counterpart of createAsyncPayload for callbacks. It wraps the existing callback through
    // wrapCallState and stores a fresh AsyncSite as its data, falling back to the plain callback
    // on null or failure.
    public Object wrapAsyncCallback(Class<?> clazz, ApacheRequestContext method, Object target, Object result, Class<?> futureCallback) throws Throwable {
        if (result != null && (recording || isRemoteTracking())) {
            try {
                ProbeThreadState cs = getThreadState();
                AsyncSite asyncSite = cs.tracker.createAsyncSite(tracking, recording, 32768);
                if (asyncSite == null) {
                    return result;
                }
                ProbeReflectionAccessor ra = cs.accessorFor(method);
                OkHttpCallState callState = ra.wrapCallState(result, futureCallback);
                if (callState == null) {
                    return result;
                }
                callState.__ejt_setData(asyncSite);
                return callState;
            } catch (Throwable t) {
                handleThrowable(t);
                return result;
            }
        }
        return result;
    }

    // Wraps result in a call state whose data is the originating call state. This forms the chain
    // wrapper, then original state, then AsyncSite that wrapRequestWithSite walks. It does nothing
    // when callState is not an OkHttpCallState or when no wrapper is returned.
    public Object propagateAsyncData(Class<?> clazz, ApacheRequestContext method, Object target, Object result,
            Object callState, Class<?> asyncRequestProducer) throws Throwable {
        if (result != null && callState instanceof OkHttpCallState) {
            OkHttpCallState originalState = (OkHttpCallState) callState;
            OkHttpCallState callStateWrapper = method.getReflectionHolder().getCallState(result, asyncRequestProducer);
            if (callStateWrapper != null) {
                callStateWrapper.__ejt_setData(originalState);
                result = callStateWrapper;
            }
        }
        return result;
    }

    // Copies the target's data object itself onto the found wrapper, so the wrapper points where
    // the target points. linkAsyncData instead stores the target, adding a level to the chain.
    public Object copyAsyncData(Class<?> clazz, ApacheRequestContext method, Object target, Object result, Class<?> asyncRequestProducer) throws Throwable {
        if (target != null && result != null) {
            OkHttpCallState callState = (OkHttpCallState) target;
            OkHttpCallState callStateWrapper = method.getReflectionHolder().findCallState(result, asyncRequestProducer);
            if (callStateWrapper != null) {
                callStateWrapper.__ejt_setData(callState.__ejt_getData());
                result = callStateWrapper;
            }
        }
        return result;
    }

    // Stores the target call state itself as the wrapper's data, adding one level to the chain. A
    // null from findCallState leaves result as it was.
    public Object linkAsyncData(Class<?> clazz, ApacheRequestContext method, Object target, Object result, Class<?> asyncRequestProducer) throws Throwable {
        if (target != null && result != null) {
            OkHttpCallState callState = (OkHttpCallState) target;
            OkHttpCallState callStateWrapper = method.getReflectionHolder().findCallState(result, asyncRequestProducer);
            if (callStateWrapper != null) {
                callStateWrapper.__ejt_setData(callState);
                result = callStateWrapper;
            }
        }
        return result;
    }

    // Resolves the remote string against the originating call state, so the new payload lands on
    // that state rather than on the target. The request is replaced by a wrapper only when a
    // string results. Both casts are unchecked, so the target must have been set up by
    // linkAsyncData or propagateAsyncData.
    public Object wrapRequestWithSite(Class<?> clazz, ApacheRequestContext method, Object target, Object result,
            Class<?> asyncRequestProducer) throws Throwable {
        if (target != null && result != null) {
            // the target holds the originating call state, which carries the async site
            OkHttpCallState callState = (OkHttpCallState) ((OkHttpCallState) target).__ejt_getData();
            AsyncSite asyncSite = (AsyncSite) callState.__ejt_getData();
            ProbeThreadState cs = getThreadState();
            ProbeReflectionAccessor ra = cs.accessorFor(method);
            // An empty method name and a null target mean the URL comes from the request alone.
            // Because asyncSite is passed, the call-site branch is not taken unless the site
            // itself is null.
            String remoteString = resolveRemoteString(callState, asyncSite, clazz, "", null, result, cs, ra);
            if (remoteString != null) {
                return method.getRequestWrapper().wrap(result, wrapperKey, remoteString);
            }
        }
        return result;
    }

    // Completes the payload held by a call state once the body is done. The payload is cleared
    // before finishing, so a repeated call finds nothing and does nothing.
    public void finishAsyncPayload(Class<?> clazz, Object target) {
        if (recording && HttpClientProbe.bodyTiming) {
            OkHttpCallState callState = (OkHttpCallState) target;
            RequestPayload rp = (RequestPayload) callState.__ejt_getPayload();
            if (rp != null) {
                callState.__ejt_setPayload(null);
                finishAsyncTiming(rp);
            }
        }
    }

    // Reports an async failure against the call state's payload and clears it so it is reported
    // only once. A null exception, or recording being off, leaves the payload in place.
    public void onAsyncError(Class<?> clazz, Object target, Exception exception) {
        if (recording && exception != null) {
            OkHttpCallState callState = (OkHttpCallState) target;
            RequestPayload rp = (RequestPayload) callState.__ejt_getPayload();
            if (rp != null) {
                callState.__ejt_setPayload(null);
                payloadHandler.recordFailure(exception, rp);
            }
        }
    }

    // Stores the response status on the call state's payload. Without body timing the payload is
    // completed here. With body timing it stays on the call state for finishAsyncPayload. A null
    // response does nothing.
    public void recordAsyncResponse(Class<?> clazz, ApacheRequestContext method, Object target, Object response, Object exception) {
        if (recording && response != null) {
            OkHttpCallState callState = (OkHttpCallState) target;
            RequestPayload rp = (RequestPayload) callState.__ejt_getPayload();
            if (rp != null) {
                rp.setStatusCode(method.getReflectionHolder().readStatusCode(clazz, response));
                if (!HttpClientProbe.bodyTiming) {
                    callState.__ejt_setPayload(null);
                    finishAsyncTiming(rp);
                }
            }
        }
    }

    // Captures an AsyncSite on the submitting thread and wraps the task in an AsyncRunnable. The
    // runnable is returned unchanged when it is null, when neither recording nor remote tracking
    // is active, or when no site is created.
    public Runnable wrapRunnable(Class<?> clazz, Runnable runnable) {
        if (runnable != null) {
            boolean recording = this.recording;
            boolean remoteTracking = isRemoteTracking();
            if (recording || remoteTracking) {
                AsyncSite asyncSite = getThreadState().tracker.createAsyncSite(remoteTracking, recording,
                        32768);
                if (asyncSite != null) {
                    runnable = new AsyncRunnable(asyncSite, runnable);
                }
            }
        }
        return runnable;
    }

}
