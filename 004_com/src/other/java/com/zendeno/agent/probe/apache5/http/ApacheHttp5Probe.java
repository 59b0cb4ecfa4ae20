/*
 * Instruments Apache HttpClient 5 by listing the classic and async client methods to intercept and
 * by providing the callbacks that record request timing and tag requests with a remote trace
 * string. For a classic call, wrapRequest gets a trace string from handleRequestSite, wraps the
 * request, and leaves a payload in the thread's ThreadState.pendingPayload; finishRecording or
 * finishRecordingWithError later takes it. For an async call, results and handlers are replaced by
 * PayloadAccessor objects that carry an AsyncCallSite, and wrapFollowUpRequest follows that chain
 * when the request is sent. The finish, fail and complete callbacks read the payload back off the
 * accessor. In deferred mode, timing is written only on release: classic payloads wait in the
 * shared payloadsByResponse map until removePendingPayload, and async payloads wait on their
 * accessor until finishAsyncPayload.
 */
package com.zendeno.agent.probe.apache5.http;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.AsyncCallSite;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.codegen.Intercepts;
import com.zendeno.agent.probe.codegen.ParamType;
import com.zendeno.agent.probe.codegen.ProbeParam;
import com.zendeno.agent.probe.instrument.PayloadAccessor;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.LibraryGroup;
import com.zendeno.agent.probe.structures.InterceptionMethod;

import java.util.concurrent.ConcurrentMap;

@Intercepts(params = {@ProbeParam(name = "fluent", position = 0, types = ParamType.RUNNABLE)})
public class ApacheHttp5Probe extends AbstractProbe {

    // Slash-separated internal class names of the agent's async callee classes; the exchange and
    // response-consumer names each get response, release and failure interceptions below.
    static final String responseConsumerClass = "com/jprofiler/agent/callee/Apache5HttpAsyncResponseConsumer";
    static final String requestProducerClass = "com/jprofiler/agent/callee/Apache5HttpAsyncRequestProducer";

    static final String requestChannelClass = "com/jprofiler/agent/callee/Apache5RequestChannel";
    static final String exchangeClass = "com/jprofiler/agent/callee/Apache5Exchange";

    // The three interceptions on this class (release, discard, cancel) all use the target method
    // name "release" and take no enter parameters.
    private static final String execRuntimeClass = "org.apache.hc.client5.http.impl.classic.InternalExecRuntime";

    // Passed with the trace string to RequestWrapper.wrap whenever a request is tagged.
    private final String agentPrefix;
    // Per-thread state: call stack, pending payload, current request name, the async call site and
    // the reader for a context.
    private final ThreadLocal<ThreadState> threadState;
    // Keyed by the response key from RequestInfoReader.getResponseKey, valued with RequestPayload;
    // finishRecording fills it in deferred mode and removePendingPayload drains it, possibly on
    // another thread.
    private final ConcurrentMap<Object, Object> payloadsByResponse;
    // Decides URL filtering and request names, builds payloads, and writes timings and failures.
    private final HttpRequestProbe recorder;

    public ApacheHttp5Probe(boolean isRecording, String prefix, ThreadLocal<ThreadState> threadState, ConcurrentMap<Object, Object> payloadsByResponse, HttpRequestProbe recorder) {
        super(isRecording);
        this.threadState = threadState;
        this.agentPrefix = prefix;
        this.payloadsByResponse = payloadsByResponse;
        this.recorder = recorder;
    }

    // Each callback calls this once and reuses the result, so all steps of a callback see the same
    // thread's state.
    protected ThreadState currentState() {
        return threadState.get();
    }

    public InterceptionMethod[] getInterceptionMethods() {
        // Builds a new array on each call. The two classic doExecute entries pass target and
        // request and treat the request as index 1. The async doExecute is listed twice: once
        // keyed on the producer (index 1) and once on the consumer (index 2). The exchange,
        // producer, channel and consumer entries all use index 0, which is the request channel,
        // request or exchange. Release and failure entries name no request index.
        return new InterceptionMethod[] {
                new InterceptionDefinition("org.apache.hc.client5.http.impl.classic.InternalHttpClient", "doExecute",
                        "(Lorg/apache/hc/core5/http/HttpHost;Lorg/apache/hc/core5/http/ClassicHttpRequest;Lorg/apache/hc/core5/http/protocol/HttpContext;)Lorg/apache/hc/client5/http/impl/classic/CloseableHttpResponse;",
                        0)
                        .setTargetMethodName("execute")
                        .setEnterParameterIndices(new int[]{0, 1}) // 0: target, 1: request
                        .withRequestIndex(1)
                        .forLibrary(LibraryGroup.APACHE_5_HTTP),

                new InterceptionDefinition("org.apache.hc.client5.http.impl.classic.MinimalHttpClient", "doExecute",
                        "(Lorg/apache/hc/core5/http/HttpHost;Lorg/apache/hc/core5/http/ClassicHttpRequest;Lorg/apache/hc/core5/http/protocol/HttpContext;)Lorg/apache/hc/client5/http/impl/classic/CloseableHttpResponse;",
                        0)
                        .setTargetMethodName("execute")
                        .setEnterParameterIndices(new int[]{0, 1}) // 0: target, 1: request
                        .withRequestIndex(1)
                        .forLibrary(LibraryGroup.APACHE_5_HTTP),

                new InterceptionDefinition(execRuntimeClass, "releaseEndpoint", "()V", 6144)
                        .setTargetMethodName("release"),

                new InterceptionDefinition(execRuntimeClass, "discardEndpoint", "()V", 6144)
                        .setTargetMethodName("release"),

                new InterceptionDefinition(execRuntimeClass, "cancel", "()Z", 6144)
                        .setTargetMethodName("release"),

                // Asynchronous http requests

                new InterceptionDefinition("org.apache.hc.client5.http.impl.async.InternalAbstractHttpAsyncClient", "doExecute",
                        "(Lorg/apache/hc/core5/http/HttpHost;Lorg/apache/hc/core5/http/nio/AsyncRequestProducer;Lorg/apache/hc/core5/http/nio/AsyncResponseConsumer;Lorg/apache/hc/core5/http/nio/HandlerFactory;Lorg/apache/hc/core5/http/protocol/HttpContext;Lorg/apache/hc/core5/concurrent/FutureCallback;)Ljava/util/concurrent/Future;",
                        6144)
                        .setTargetMethodName("asyncExecuteProducer")
                        .setEnterParameterIndices(new int[]{1, 2}) // 1: producer, 2: consumer
                        .withRequestIndex(1)
                        .forLibrary(LibraryGroup.APACHE_5_HTTP),

                new InterceptionDefinition("org.apache.hc.client5.http.impl.async.InternalAbstractHttpAsyncClient", "doExecute",
                        "(Lorg/apache/hc/core5/http/HttpHost;Lorg/apache/hc/core5/http/nio/AsyncRequestProducer;Lorg/apache/hc/core5/http/nio/AsyncResponseConsumer;Lorg/apache/hc/core5/http/nio/HandlerFactory;Lorg/apache/hc/core5/http/protocol/HttpContext;Lorg/apache/hc/core5/concurrent/FutureCallback;)Ljava/util/concurrent/Future;",
                        6144)
                        .setTargetMethodName("asyncExecuteConsumer")
                        .setEnterParameterIndices(new int[]{2}) // 1: producer, 2: consumer
                        .withRequestIndex(2)
                        .forLibrary(LibraryGroup.APACHE_5_HTTP),

                new InterceptionDefinition("org.apache.hc.client5.http.impl.async.MinimalHttpAsyncClient", "execute",
                        "(Lorg/apache/hc/core5/http/nio/AsyncClientExchangeHandler;Lorg/apache/hc/core5/http/nio/HandlerFactory;Lorg/apache/hc/core5/http/protocol/HttpContext;)Lorg/apache/hc/core5/concurrent/Cancellable;",
                        6144)
                        .setTargetMethodName("asyncExecuteExchange")
                        .setEnterParameterIndices(new int[]{0}) // 0: exchange
                        .withRequestIndex(0)
                        .forLibrary(LibraryGroup.APACHE_5_HTTP),

                new InterceptionDefinition("org.apache.hc.client5.http.impl.async.MinimalH2AsyncClient", "execute",
                        "(Lorg/apache/hc/core5/http/nio/AsyncClientExchangeHandler;Lorg/apache/hc/core5/http/nio/HandlerFactory;Lorg/apache/hc/core5/http/protocol/HttpContext;)Lorg/apache/hc/core5/concurrent/Cancellable;",
                        6144)
                        .setTargetMethodName("asyncExecuteExchange")
                        .setEnterParameterIndices(new int[]{0}) // 0: exchange
                        .withRequestIndex(0)
                        .forLibrary(LibraryGroup.APACHE_5_HTTP),

                new InterceptionDefinition("org/apache/hc/client5/http/impl/async/MinimalHttpAsyncClient$InternalAsyncClientEndpoint", "execute",
                        "(Lorg/apache/hc/core5/http/nio/AsyncClientExchangeHandler;Lorg/apache/hc/core5/http/nio/HandlerFactory;Lorg/apache/hc/core5/http/protocol/HttpContext;)V",
                        6144)
                        .setTargetMethodName("internalExecuteExchange")
                        .setEnterParameterIndices(new int[]{0}) // 0: exchange
                        .withRequestIndex(0)
                        .forLibrary(LibraryGroup.APACHE_5_HTTP),

                new InterceptionDefinition(exchangeClass, "produceRequest", "(Lorg/apache/hc/core5/http/nio/RequestChannel;Lorg/apache/hc/core5/http/protocol/HttpContext;)V",
                        6144)
                        .setTargetMethodName("exchangeProduceRequest")
                        .setEnterParameterIndices(new int[]{0}) // 0: request channel
                        .withRequestIndex(0)
                        .forLibrary(LibraryGroup.APACHE_5_HTTP),

                new InterceptionDefinition(exchangeClass, "consumeResponse", "(Lorg/apache/hc/core5/http/HttpResponse;Lorg/apache/hc/core5/http/EntityDetails;Lorg/apache/hc/core5/http/protocol/HttpContext;)V",
                        6144)
                        .setTargetMethodName("consumeResponse")
                        .setEnterParameterIndices(new int[]{0, 1})
                        .forLibrary(LibraryGroup.APACHE_5_HTTP),

                new InterceptionDefinition(exchangeClass, "releaseResources", "()V",
                        6144)
                        .setTargetMethodName("releaseResources"),

                new InterceptionDefinition(exchangeClass, "failed", "(Ljava/lang/Exception;)V",
                        6144)
                        .setTargetMethodName("failed")
                        .setEnterParameterIndices(new int[]{0}),

                new InterceptionDefinition(requestProducerClass, "sendRequest", "(Lorg/apache/hc/core5/http/nio/RequestChannel;Lorg/apache/hc/core5/http/protocol/HttpContext;)V",
                        6144)
                        .setTargetMethodName("producerSendRequest")
                        .setEnterParameterIndices(new int[]{0}) // 0: request channel
                        .withRequestIndex(0)
                        .forLibrary(LibraryGroup.APACHE_5_HTTP),

                new InterceptionDefinition(requestChannelClass, "sendRequest", "(Lorg/apache/hc/core5/http/HttpRequest;Lorg/apache/hc/core5/http/EntityDetails;Lorg/apache/hc/core5/http/protocol/HttpContext;)V",
                        6144)
                        .setTargetMethodName("channelSendRequest")
                        .setEnterParameterIndices(new int[]{0}) // 0: request
                        .withRequestIndex(0)
                        .forLibrary(LibraryGroup.APACHE_5_HTTP),

                new InterceptionDefinition(responseConsumerClass, "releaseResources", "()V",
                        6144)
                        .setTargetMethodName("releaseResources"),

                new InterceptionDefinition(responseConsumerClass, "consumeResponse", "(Lorg/apache/hc/core5/http/HttpResponse;Lorg/apache/hc/core5/http/EntityDetails;Lorg/apache/hc/core5/http/protocol/HttpContext;Lorg/apache/hc/core5/concurrent/FutureCallback;)V",
                        6144)
                        .setTargetMethodName("consumeResponse")
                        .setEnterParameterIndices(new int[]{0, 1})
                        .forLibrary(LibraryGroup.APACHE_5_HTTP),

                new InterceptionDefinition(responseConsumerClass, "failed", "(Ljava/lang/Exception;)V",
                        6144)
                        .setTargetMethodName("failed")
                        .setEnterParameterIndices(new int[]{0})
        };
    }

    // Determines the remote tracking string for a request and records its payload
    private String handleRequestSite(PayloadAccessor syncPayloadReader, AsyncCallSite asyncState, Class destClass, String dest, Object checkObject, Object request, ThreadState ts, RequestInfoReader reader) {
        // Returns the trace string to put on the request, or null. Null comes back when neither
        // recording nor tracking is on, and also when tracking finds no call site, even though a
        // payload may still be recorded.
        String localTraceString = null;
        boolean tracking = isRemoteTrackingUpdatePossible();
        boolean recording = this.recording;
        if (!recording && !tracking) {
            return null;
        }

        // The URL is built at most once: if the tracking branch builds it, the recording branch
        // reuses it.
        String uriWithHost = null;
        if (tracking) {
            boolean uriInterested = true;
            // When URI tracking is off, every request counts as of interest. When it is on, the
            // recorder can filter the request by its URL.
            if (recorder.isUriTrackingEnabled()) {
                uriWithHost = buildRequestUrl(reader, ts, destClass, request, checkObject);
                uriInterested = recorder.shouldRecordRequest(ts, false, uriWithHost);
            }
            if (uriInterested) {
                // mark RemoteTraceString
                if (asyncState != null) {
                    // An async site with id 0 gives no trace string, so the request is not
                    // wrapped.
                    if (asyncState.getId() != 0) {
                        localTraceString = asyncState.getRemoteStringInAgent();
                    }
                } else {
                    // If the top stack frame is already a RequestContext, its call site is reused
                    // instead of entering a new one. A null call site on that frame then leaves
                    // the string null.
                    Object prevStackFrame = ts.callStack.peek();
                    if (prevStackFrame instanceof HttpRequestProbe.RequestContext) {
                        CallSite callSite = ((HttpRequestProbe.RequestContext) prevStackFrame).callSite;
                        if (callSite != null) {
                            localTraceString = callSite.getRemoteStringInAgent();
                        }
                    } else {
                        // Enters a call site named by the declaring class and dest, which is
                        // "doExecute" from wrapRequest and "" from wrapFollowUpRequest.
                        CallSite callSite2 = ts.threadManager.enterCallSite(destClass.getName(), dest, true);
                        if (callSite2 != null) {
                            localTraceString = callSite2.getRemoteStringInAgent();
                        }
                    }
                }
            }
        }

        if (recording) {
            if (uriWithHost == null) {
                uriWithHost = buildRequestUrl(reader, ts, destClass, request, checkObject);
            }

            // mark payload
            String webMethod = "<unknown>";
            // The HTTP method is read only when event recording is on; otherwise the payload
            // carries "<unknown>".
            if (eventRecording) {
                webMethod = reader.getMethod(request);
            }

            // A null name means the recorder rejected this request, so no payload is created.
            String requestName = recorder.resolveRequestName(ts, true, uriWithHost);

            if (requestName != null) {
                // The full URL is stored in the payload only when the recorder records URL names.
                String requestUrl = recorder.isUrlNameRecorded() ? uriWithHost : null;
                HttpRequestProbe.RequestPayload payload = recorder.createRequestPayload(requestName, requestUrl, webMethod);
                // asyncState is null on the classic path, because wrapRequest passes ts.callSite,
                // which can be null.
                ts.threadManager.fillAsync(asyncState, payload, 32768);
                // On the async path the payload is stored on the accessor and later read by the
                // finish, fail and complete callbacks. On the classic path it stays in ThreadState
                // for finishRecording.
                if (syncPayloadReader != null) {
                    syncPayloadReader.__ejt_setPayload(payload);
                } else {
                    ts.pendingPayload = payload;
                }
            }
        }

        return localTraceString;
    }

    private String buildRequestUrl(RequestInfoReader reader, ThreadState ts, Class destClass, Object request, Object checkObject) {
        // Prefers the path and falls back to the URI. If both are null, String.valueOf turns the
        // result into the text "null".
        Object path = reader.getPath(request);
        if (path == null) {
            path = reader.getUri(request);
        }
        String url = String.valueOf(path);

        // checkObject is the target host from wrapRequest, or null from wrapFollowUpRequest. The
        // host text H is prepended unless the URL already starts with "http". Examples: "a/b"
        // becomes "H/a/b", "/a" becomes "H/a", and "" becomes just "H".
        if (checkObject != null) {
            if (!url.startsWith("http")) {
                if (url.length() > 0 && !url.startsWith("/")) {
                    url = checkObject.toString() + '/' + url;
                } else {
                    url = checkObject.toString() + url;
                }
            }
        }
        return url;
    }

    public void finishRecording(Object retVal, Class declClass, ProbeContext2 ctx) {
        ThreadState ts = currentState();
        // Clears the name that wrapRequest set, even when no payload exists.
        ts.currentRequestName = null;
        HttpRequestProbe.RequestPayload payload = ts.pendingPayload;
        if (payload != null) {
            // Cleared before recording so a later call on this thread cannot pick up the same
            // payload.
            ts.pendingPayload = null;
            // When the return value is null, the payload is dropped and no timing is written.
            if (retVal != null) {
                RequestInfoReader reader = ts.readerFor(ctx);
                payload.setStatusCode(reader.getStatusCode(declClass, retVal));
                // In deferred mode, the payload is kept until its response key is released
                if (recorder.isDeferredMode()
                        && retVal.getClass().getName().equals("org.apache.hc.client5.http.impl.classic.CloseableHttpResponse")) {
                    Object key = reader.getResponseKey(retVal);
                    if (key != null) {
                        payloadsByResponse.put(key, payload);
                    } else {
                        recorder.recordRequestTiming(ts.threadManager, payload);
                    }
                } else {
                    recorder.recordRequestTiming(ts.threadManager, payload);
                }
            }
        }
    }

    public void finishRecordingWithError(Throwable t, Class declClass, ProbeContext2 ctx) {
        ThreadState ts = currentState();
        // Same cleanup as finishRecording, but the pending payload is recorded as failed with the
        // thrown error.
        ts.currentRequestName = null;
        HttpRequestProbe.RequestPayload payload = ts.pendingPayload;
        if (payload != null) {
            ts.pendingPayload = null;
            recorder.failRequest(t, payload);
        }
    }

    // Returns the request, possibly wrapped. A null request is returned unchanged and records
    // nothing.
    public Object wrapRequest(Class clazz, ProbeContext2 helperContext, Object original, Object target, Object request, Class requestClass) {
        if (request != null) {
            ThreadState ts = currentState();
            // The thread's current async call site, if any, is passed as the async state, so a
            // classic call made inside an async context takes its trace string from that site.
            String event = handleRequestSite(null, ts.callSite, clazz, "doExecute", target, request, ts, ts.readerFor(helperContext));
            // With no trace string, the request is not wrapped, though handleRequestSite may still
            // have left a pending payload.
            if (event != null) {
                ts.currentRequestName = event;
                try {
                    request = helperContext.getRequestWrapper().wrap(request, agentPrefix, event);
                } catch (Throwable t) {
                    ProbeHandler.handleThrowable(t);
                }
            }
        }
        return request;
    }

    public void removePendingPayload(Class declClass, Object responseKey) {
        // Runs only in deferred mode. An unknown key, or one already removed, does nothing, so
        // each payload is recorded at most once.
        if (recording && recorder.isDeferredMode()) {
            HttpRequestProbe.RequestPayload pending = (HttpRequestProbe.RequestPayload) payloadsByResponse.remove(responseKey);
            if (pending != null) {
                // The null cast picks the ProbeThreadManager overload; no thread manager is passed
                // because the release may happen on another thread.
                recorder.recordRequestTiming((ProbeThreadManager) null, pending);
            }
        }
    }

    public Object wrapAsyncResultGuarded(Class clazz, ProbeContext2 helperContext, Object original, Object result, Class resultClass) throws Throwable {
        if (result != null && (recording || isRemoteTracking())) {
            try {
                String returnClassName = result.getClass().getName();
                // Results that are MinimalHttpAsyncClient inner classes or the agent's own classes
                // are returned as they are, so they are not wrapped again.
                if (returnClassName.startsWith("org.apache.hc.client5.http.impl.async.MinimalHttpAsyncClient$")
                        || returnClassName.startsWith("com.zendeno.agent")) {
                    return result;
                }
                return attachAsyncSite(helperContext, result, resultClass);
            } catch (Throwable t) {
                // Any failure, including one rethrown from attachAsyncSite, is handled here and
                // the unwrapped result is returned.
                handleThrowable(t);
            }
        }
        return result;
    }

    public Object wrapAsyncResult(Class clazz, ProbeContext2 helperContext, Object original, Object result, Class resultClass) throws Throwable {
        // Same as wrapAsyncResultGuarded but without the class-name filter, so every non-null
        // result is offered to attachAsyncSite.
        if (result != null && (recording || isRemoteTracking())) {
            return attachAsyncSite(helperContext, result, resultClass);
        }
        return result;
    }

    private Object attachAsyncSite(ProbeContext2 helperContext, Object result, Class resultClass) throws Throwable {
        try {
            ThreadState ts = currentState();
            // The site is created from the inherited tracking and recording flags. A null site
            // means there is nothing to carry, and the original result is kept.
            AsyncCallSite asyncSite = ts.threadManager.createAsyncSite(tracking, recording, 32768);
            if (asyncSite == null) {
                return result;
            }
            // wrapHandle may decline the result type by returning null; only a wrapped result gets
            // the site as its data.
            PayloadAccessor reader = ts.readerFor(helperContext).wrapHandle(result, resultClass);
            if (reader == null) {
                return result;
            }
            reader.__ejt_setData(asyncSite);
            result = reader;
        } catch (Throwable t) {
            handleThrowable(t);
        }
        return result;
    }

    // Same flow as attachAsyncSite but wraps through wrapPayload instead of wrapHandle, for
    // handler objects rather than returned handles.
    public Object wrapAsyncHandle(Class clazz, ProbeContext2 helperContext, Object original, Object result, Class resultClass) throws Throwable {
        if (result != null && (recording || isRemoteTracking())) {
            try {
                ThreadState ts = currentState();
                AsyncCallSite asyncSite = ts.threadManager.createAsyncSite(tracking, recording, 32768);
                if (asyncSite == null) {
                    return result;
                }
                PayloadAccessor reader = ts.readerFor(helperContext).wrapPayload(result, resultClass);
                if (reader == null) {
                    return result;
                }
                reader.__ejt_setData(asyncSite);
                result = reader;
            } catch (Throwable t) {
                handleThrowable(t);
            }
        }
        return result;
    }

    public Object restoreAsyncPayload(Class clazz, ProbeContext2 helperContext, Object reader, Object result, Object asyncState, Class returnClass) throws Throwable {
        // asyncState must already be a PayloadAccessor. The new accessor's data is that accessor
        // itself, not its data, which adds one level to the chain.
        if (result != null && asyncState instanceof PayloadAccessor) {
            PayloadAccessor source = (PayloadAccessor) asyncState;
            PayloadAccessor payload = helperContext.getReflectionHolder().findAccessor(result, returnClass);
            if (payload != null) {
                payload.__ejt_setData(source);
                result = payload;
            }
        }
        return result;
    }

    // Copies the target's data one level down, so the new accessor holds the same object the
    // target held. The target must be a PayloadAccessor, or the cast fails.
    public Object propagateAsyncData(Class clazz, ProbeContext2 helperContext, Object target, Object result, Class returnClass) throws Throwable {
        if (target != null && result != null) {
            PayloadAccessor reader = (PayloadAccessor) target;
            PayloadAccessor payload = helperContext.getReflectionHolder().resolveAccessor(result, returnClass);
            if (payload != null) {
                payload.__ejt_setData(reader.__ejt_getData());
                result = payload;
            }
        }
        return result;
    }

    // Stores the target accessor itself as the data. This builds the
    // accessor-to-accessor-to-AsyncCallSite chain that wrapFollowUpRequest walks.
    public Object attachAsyncData(Class clazz, ProbeContext2 helperContext, Object target, Object result, Class returnClass) throws Throwable {
        if (target != null && result != null) {
            PayloadAccessor reader = (PayloadAccessor) target;
            PayloadAccessor payload = helperContext.getReflectionHolder().resolveAccessor(result, returnClass);
            if (payload != null) {
                payload.__ejt_setData(reader);
                result = payload;
            }
        }
        return result;
    }

    public Object wrapFollowUpRequest(Class clazz, ProbeContext2 ctx, Object awaitingConsumer, Object request, Class requestClass) throws Throwable {
        if (awaitingConsumer != null && request != null) {
            // Walks consumer to info accessor to AsyncCallSite. Each cast assumes the chain was
            // built by attachAsyncData over an attachAsyncSite result.
            PayloadAccessor reader = (PayloadAccessor) awaitingConsumer;
            PayloadAccessor info = (PayloadAccessor) reader.__ejt_getData();
            AsyncCallSite async = (AsyncCallSite) info.__ejt_getData();
            ThreadState ts = currentState();
            // info is passed as the payload holder, so the payload is stored on that accessor.
            // With an empty dest and no host, the URL is only the request's path or URI.
            String event = handleRequestSite(info, async, clazz, "", null, request, ts, ts.readerFor(ctx));
            if (event != null) {
                // Unlike wrapRequest, an exception from wrap is not caught here and reaches the
                // caller.
                request = ctx.getRequestWrapper().wrap(request, agentPrefix, event);
            }
        }
        return request;
    }

    public void finishAsyncPayload(Class clazz, Object asyncState) {
        // Runs only in deferred mode. The payload is cleared before recording, so a second release
        // of the same handler records nothing.
        if (recording && recorder.isDeferredMode()) {
            PayloadAccessor reader = (PayloadAccessor) asyncState;
            HttpRequestProbe.RequestPayload payload = (HttpRequestProbe.RequestPayload) reader.__ejt_getPayload();
            if (payload != null) {
                reader.__ejt_setPayload(null);
                recorder.recordRequestTiming((ProbeThreadManager) null, payload);
            }
        }
    }

    public void failAsyncPayload(Class clazz, Object asyncState, Exception e) {
        // A null exception is ignored. Failures are recorded in both deferred and immediate mode,
        // and the accessor's payload is cleared first.
        if (recording && e != null) {
            PayloadAccessor reader = (PayloadAccessor) asyncState;
            HttpRequestProbe.RequestPayload payload = (HttpRequestProbe.RequestPayload) reader.__ejt_getPayload();
            if (payload != null) {
                reader.__ejt_setPayload(null);
                recorder.failRequest(e, payload);
            }
        }
    }

    public void completeAsyncPayload(Class clazz, ProbeContext2 ctx, Object asyncState, Object responseAccessor, Object response) {
        if (recording && responseAccessor != null) {
            PayloadAccessor reader = (PayloadAccessor) asyncState;
            HttpRequestProbe.RequestPayload payload = (HttpRequestProbe.RequestPayload) reader.__ejt_getPayload();
            if (payload != null) {
                // The status code is always stored. In immediate mode the payload is recorded and
                // cleared here; in deferred mode it stays on the accessor until
                // finishAsyncPayload.
                int statusCode = ctx.getReflectionHolder().getStatusCode(clazz, responseAccessor);
                payload.setStatusCode(statusCode);
                if (!recorder.isDeferredMode()) {
                    reader.__ejt_setPayload(null);
                    recorder.recordRequestTiming((ProbeThreadManager) null, payload);
                }
            }
        }
    }

    public Runnable wrapRunnable(Class clazz, Runnable original) {
        if (original != null) {
            // The flags are read once, so the site matches the state at the moment of wrapping.
            boolean recording = this.recording;
            boolean remoteTracking = isRemoteTracking();
            if (recording || remoteTracking) {
                ThreadState ts = currentState();
                AsyncCallSite asyncSite = ts.threadManager.createAsyncSite(remoteTracking, recording, 32768);
                if (asyncSite != null) {
                    // The Runnable carries the async site created on the submitting thread;
                    // without a site, or when neither flag is on, the original Runnable is
                    // returned.
                    return new AsyncRunnable(asyncSite, original);
                }
            }
        }
        return original;
    }
}
