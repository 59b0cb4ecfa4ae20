/*
 * Instruments Apache HttpClient request execution, both blocking and async, turning each outgoing
 * call into a timed request event, a remote call-site string, or both. Entry hooks funnel into
 * traceCall, which builds a URL name through the per-class RequestTracker, applies the hotspot
 * script and returns either a remote string or a RequestPayload. Blocking calls park the event and
 * string in the thread's ProbeThreadState, so the return and error hooks on that same thread can
 * finish them. Async calls keep both on the OkHttpCallState object through its __ejt_ accessors
 * instead. With body timing on, finished events wait in pendingEntries until a release or cleanup
 * hook records them.
 */
package com.zendeno.agent.probe.httpclient;

import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.AgentSite;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.ProbeBase;
import com.zendeno.agent.probe.annotations.ArgType;
import com.zendeno.agent.probe.annotations.InterceptorSpec;
import com.zendeno.agent.probe.annotations.ProbeDeclaration;
import com.zendeno.agent.probe.injected.OkHttpCallState;
import com.zendeno.agent.util.HookSpec;
import com.zendeno.agent.probe.structures.InterceptionMethod;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentMap;

/**
 * Four interceptors are declared; all take two object arguments except "fluent", which takes a
 * Runnable at index 0.
 */
@ProbeDeclaration(interceptors =
        {
                @InterceptorSpec(name="apacheExecuteInternalWrap", args={ArgType.OBJECT, ArgType.OBJECT}),
                @InterceptorSpec(name="apacheExecuteInternal43", args={ArgType.OBJECT, ArgType.OBJECT}),
                @InterceptorSpec(name="asyncMinimalStart", args={ArgType.OBJECT, ArgType.OBJECT}),
                @InterceptorSpec(name="fluent", args=ArgType.RUNNABLE, index=0)
        }
)
public class ApacheHttpProbe extends ProbeBase {
    // Sentinel written into an OkHttpCallState's data slot once the call has been traced without
    // yielding a remote string; traceTracked tests for this exact instance with !=, so the
    // constant itself must be stored.
    private static final String NO_TRACKING = "<notracking>";
    static final String consumerClass = "com/zendeno/agent/callee/ApacheHttpAsyncResponseConsumer";

    // Values passed as traceCall's modeFlags: 0 joins the payload to the URL unchanged, 1 maps it
    // through trackPrefix and 2 through trackSuffix.
    private static int DEFAULT_ARG_INDEX = 0;
    private static int PREFIX_MODE = 1;
    private static int SUFFIX_MODE = 2;

    // Carries currentEvent and pendingRemoteString from an execute hook to the return or error
    // hook that runs later on the same thread.
    private final ThreadLocal<ProbeThreadState> threadState;

    private final String owner;
    // Events waiting for their response body to end, keyed by the connection or response key;
    // filled by completeResponse, completeDirect and drained by removePending.
    private final ConcurrentMap<Object, Object> pendingEntries;
    // Receives every completed or failed request event.
    private final HttpClientProbe asyncTracker;

    public ApacheHttpProbe(boolean zendeno, String owner, ThreadLocal<ProbeThreadState> threadState,
                                    ConcurrentMap<Object, Object> pendingEntries, HttpClientProbe urlAsyncRequestTracker) {
		// The flag goes to ProbeBase; getInterceptionMethods reads zendeno to decide whether to
		// add the release, async and consumer hooks.
		super(zendeno);

        this.threadState = threadState;

        this.owner = owner;
        this.pendingEntries = pendingEntries;
        this.asyncTracker = urlAsyncRequestTracker;
	}

    protected ProbeThreadState getState() {
        return threadState.get();
    }

    // The base hooks are always returned. The connection release, async client and consumer hooks
    // are only added for the zendeno variant.
    public InterceptionMethod[] getInterceptionMethods() {
        InterceptionMethod[] containers = new InterceptionMethod[] {
                new HookSpec("org.apache.http.impl.client.InternalHttpClient", "doExecute", "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;", 1024)
                        .withName("apacheExecute"),
                new HookSpec("org.apache.http.impl.client.MinimalHttpClient", "doExecute", "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;", 0)
                        .withName("apacheExecuteMinimal").withArgs(0, 1),
                new HookSpec("org.apache.http.impl.client.AbstractHttpClient", "doExecute", "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;", 0)
                        .withName("apacheExecuteDefault").withArgs(0, 1),
                // Apache 4.0
                new HookSpec("org.apache.http.impl.client.AbstractHttpClient", "execute", "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/HttpResponse;", 0)
                        .withName("apacheExecute40").withArgs(0, 1),
                new HookSpec("org.apache.http.impl.client.DefaultRequestDirector", "rewriteRequestURI", "(Lorg/apache/http/impl/client/RequestWrapper;Lorg/apache/http/conn/routing/HttpRoute;)V", 6144)
                        .withName("apacheWrapDefault").withArgs(new int[]{0}),
                new HookSpec("org/apache/http/client/methods/HttpRequestWrapper", "wrap", "(Lorg/apache/http/HttpRequest;)Lorg/apache/http/client/methods/HttpRequestWrapper;", 5120)
                        .withName("apacheWrap"),
        };

        if (zendeno) {
            InterceptionMethod[] newMethods = new InterceptionMethod[] {
                    // Apache
                    new HookSpec("org.apache.http.conn.HttpClientConnectionManager", "releaseConnection", "(Lorg/apache/http/HttpClientConnection;Ljava/lang/Object;JLjava/util/concurrent/TimeUnit;)V", 6160)
                            .withName("apacheRelease").withArgs(new int[]{0}),
                    // Apache 4.0
                    new HookSpec("org.apache.http.conn.ClientConnectionManager", "releaseConnection", "(Lorg/apache/http/conn/ManagedClientConnection;JLjava/util/concurrent/TimeUnit;)V", 6160)
                            .withName("apacheRelease40").withArgs(new int[]{0}),
                    // Async
                    new HookSpec("org.apache.http.impl.nio.client.InternalHttpAsyncClient", "execute", "(Lorg/apache/http/nio/protocol/HttpAsyncRequestProducer;Lorg/apache/http/nio/protocol/HttpAsyncResponseConsumer;Lorg/apache/http/protocol/HttpContext;Lorg/apache/http/concurrent/FutureCallback;)Ljava/util/concurrent/Future;", 6144)
                            .withName("asyncExecute").withArgs(new int[]{1}).withFlags(1),
                    new HookSpec("org.apache.http.impl.nio.client.MinimalHttpAsyncClient", "execute", "(Lorg/apache/http/nio/protocol/HttpAsyncRequestProducer;Lorg/apache/http/nio/protocol/HttpAsyncResponseConsumer;Lorg/apache/http/protocol/HttpContext;Lorg/apache/http/concurrent/FutureCallback;)Ljava/util/concurrent/Future;", 6144)
                            .withName("asyncExecute").withArgs(new int[]{1}).withFlags(1),
                    new HookSpec(consumerClass, "responseReceived", "(Lorg/apache/http/HttpResponse;)V", 6144)
                            .withName("asyncReceived").withArgs(new int[]{0}),
                    new HookSpec(consumerClass, "responseCompleted", "(Lorg/apache/http/protocol/HttpContext;)V", 6144)
                            .withName("asyncClosed"),
                    new HookSpec(consumerClass, "close", "()V", 6144)
                            .withName("asyncClosed"),
                    new HookSpec(consumerClass, "failed", "(Ljava/lang/Exception;)V", 6144)
                            .withName("asyncFailed").withArgs(new int[]{0}),
                    new HookSpec("org.apache.http.impl.nio.client.MainClientExec", "prepareRequest", "(Lorg/apache/http/impl/nio/client/InternalState;Lorg/apache/http/impl/nio/client/AbstractClientExchangeHandler;)V", 6144)
                            .withName("asyncPrepareRequest").withArgs(0, 1),
                    new HookSpec("org/apache/http/impl/nio/client/InternalState", "setCurrentRequest", "(Lorg/apache/http/client/methods/HttpRequestWrapper;)V", 6144)
                            .withName("async40SetCurrent").withArgs(new int[]{0}),
                    new HookSpec("org/apache/http/impl/nio/client/DefaultClientExchangeHandlerImpl", "connectionRequestFailed", "(Ljava/lang/Exception;)V", 6144)
                            .withName("async40ConnectionFailed").withArgs(new int[]{0})
            };

            // combine receives the extra hooks first and the base hooks second.
            containers = combine(newMethods, containers);
        }

        return containers;
    }

    // Returns null when neither recording nor remote tracking is on. With suspend false and a
    // hotspot match it returns the event itself, as a RemoteEntry when a remote string was found;
    // with suspend true the event is parked in stateImpl.currentEvent instead. In every other case
    // the remote string is returned, which may be null. suspend also stops traceCall from calling
    // recordRemote, leaving that to the caller.
    private Object traceCall(final boolean suspend, final Class clazz, final String method,
                                final Object payload, final int modeFlags, final Object built, ProbeThreadState stateImpl) {
        // Both flags are read once into locals so the whole trace sees one consistent setting.
        boolean trackingActive = isRemoteTrackingUpdatePossible();
        boolean recording = this.recording;

        if (!recording && !trackingActive)
            return null;

        String urlName = null;
        String httpName = null;
        Object urlObject = null;
        RequestTracker tracker = null;
        AgentSite agentSite = stateImpl.site;
        boolean notTracking = false;

        if (trackingActive) {
            // With a tracking script set, the URL name is resolved first so the script can exclude
            // the request from remote tracking.
            if (HttpClientProbe.trackingScript != null) {
                urlObject = stateImpl.resolveKey(clazz, built);

                tracker = stateImpl.tracker(clazz, false);

                if (urlObject != null)
                    urlName = tracker.trackKey(false, urlObject);

                // When the tracker gives no name, the built object's toString stands in as the
                // URL.
                if (urlName == null)
                    urlName = built.toString();

                notTracking = !HttpClientProbe.shouldTrackUrl(urlName, HttpClientProbe.trackingScript);
            }

            if (!notTracking) {
                // The remote string comes from the first source present: the thread's site when
                // its id is nonzero, then the call site of a current RequestContext, then a call
                // site entered here; an id of 0 means no site was created.
                if (agentSite != null) {
                    if (agentSite.getId() != 0) {
                        httpName = agentSite.getRemoteStringInAgent();

                        if (!suspend)
                            stateImpl.recordRemote(clazz, built, owner, httpName);
                    }
                } else {
                    Object context = stateImpl.context.current();

                    if (context instanceof HttpClientProbe.RequestContext) {
                        CallSite callSite = ((HttpClientProbe.RequestContext)context).callSite;

                        if (callSite != null) {
                            httpName = callSite.getRemoteStringInAgent();

                            if (!suspend)
                                stateImpl.recordRemote(clazz, built, owner, httpName);
                        }
                    } else {
                        int id = stateImpl.agentSite.enterCallSite(clazz.getName(), method, true);
                        if (id != 0) {
                            httpName = CallSite.getRemoteString(id);

                            if (!suspend)
                                stateImpl.recordRemote(clazz, built, owner, httpName);
                        }
                    }
                }
            }
        }

        if (recording) {
            // A name already computed in the tracking branch is reused; it is resolved again only
            // when that branch did not run or had no script.
            if (urlName == null) {
                urlObject = stateImpl.resolveKey(clazz, built);

                tracker = stateImpl.tracker(clazz, false);

                urlName = tracker.trackKey(false, urlObject);

                if (urlObject != null)
                    urlName = tracker.trackKey(false, urlObject);

                if (urlName == null)
                    urlName = built.toString();
            }

            String methodName = "<unknown>";

            // The method name stays "<unknown>" unless a URL object was resolved and event
            // recording is on.
            if (urlObject != null && eventRecording)
                methodName = tracker.trackKeyEvent(false, urlObject);

            // Only relative names get the payload joined as a path. Example: path "/api" with name
            // "users" gives "/api/users" through the added slash, and with name "/users" gives
            // "/api/users" by plain concatenation.
            if (payload != null && !urlName.startsWith("http")) {
                Object path = payload;

                if (modeFlags == PREFIX_MODE)
                    path = tracker.trackPrefix(false, payload);
                else if (modeFlags == SUFFIX_MODE)
                    path = tracker.trackSuffix(false, payload);

                if (path != null ) {
                    if (urlName.length() > 0 && !urlName.startsWith("/"))
                        urlName = path.toString() + "/" + urlName;
                    else
                        urlName = path.toString() + urlName;
                }
            }

            // A null group means the URL is not a hotspot, so no event is created and only the
            // remote string is returned.
            String groupName = HttpClientNames.nameFromScript(urlName, HttpClientProbe.hotspotScript);
            boolean hasGroup = groupName != null;

            if (hasGroup) {
                String hotspotUrl = null;

                // The full URL is stored in the event only when URL recording is enabled;
                // otherwise the event carries just the group.
                if (HttpClientProbe.recordUrls)
                    hotspotUrl = urlName;

                // Async callers get the event back to store on their call state; RemoteEntry lets
                // the same return value carry the remote string as well.
                if (!suspend) {
                    com.zendeno.agent.probe.httpclient.HttpClientProbe.RequestPayload hotspot;

                    if (httpName != null)
                        hotspot = new RemoteEntry(contextImpl, groupName, hotspotUrl, methodName, httpName);
                    else
                        hotspot = new HttpClientProbe.RequestPayload(contextImpl, groupName, hotspotUrl, methodName);

                    stateImpl.agentSite.fillAsync(agentSite, hotspot, 32768);

                    return hotspot;
                }

                // Blocking path: the event stays on the thread until completeResponse,
                // completeDirect or finishWithError picks it up.
                HttpClientProbe.RequestPayload hotspot = new HttpClientProbe.RequestPayload(contextImpl, groupName, hotspotUrl, methodName);

                stateImpl.agentSite.fillAsync(agentSite, hotspot, 32768);
                stateImpl.currentEvent = hotspot;
            }
        }

        return httpName;
    }

    // object1 is the value traced and object2 becomes the payload that may be joined into the URL
    // as a path.
    public void beforeExecute(Class clazz, Object object1, Object object2) {
        traceExecute(clazz, "doExecute", object2, object1);
    }

    // Unlike traceExecute, the remote string is recorded on object1 right away and also kept
    // pending so tagResponseInternal can attach it to the response.
    public void afterExecute(Class clazz, Object object1, Object result) {
        if (object1 == null)
            return;

        ProbeThreadState state = getState();
        String httpName = (String)traceCall(true, clazz, "doExecute", result, DEFAULT_ARG_INDEX, object1, state);

        if (httpName != null) {
            state.pendingRemoteString = httpName;
            state.recordRemote(clazz, object1, owner, httpName);
        }
    }

    public void onReturn(Object response, Class clazz) {
        completeResponse(response, clazz);
    }

    // Clears the pending remote string on every call so it cannot leak into a later request on
    // this thread. The event is finished only when the response is an HttpResponseProxy or a JDK
    // proxy whose handler is a ResponseProxyHandler; for other responses the event is cleared
    // without being recorded.
    private void completeResponse(Object response, Class clazz) {
        ProbeThreadState state = getState();
        state.pendingRemoteString = null;

        HttpClientProbe.RequestPayload event = state.currentEvent;

        if (event != null) {
            // Clearing the slot first means a second return hook on this thread finds no event and
            // cannot finish it twice.
            state.currentEvent = null;

            if (response != null) {
                Object wrapper = null;

                if (response.getClass().getName().equals("org.apache.http.impl.execchain.HttpResponseProxy"))
                    wrapper = response;
                else if (response.getClass().getName().startsWith("com.sun.proxy.")) {
                    // A class name under com.sun.proxy does not prove a proxy, and
                    // getInvocationHandler throws for a non-proxy, so any failure here just leaves
                    // wrapper null.
                    try {
                        java.lang.reflect.InvocationHandler handler = Proxy.getInvocationHandler(response);

                        if (handler != null && handler.getClass().getName().equals("org.apache.http.impl.execchain.ResponseProxyHandler"))
                            wrapper = handler;
                    } catch (Throwable t) {
                    }
                }

                if (wrapper != null) {
                    event.setRequestMethod(state.getRemoteValue(wrapper.getClass(), response));

                    // With body timing, the event waits under the connection key until
                    // releaseEntry or cleanup removes it; if no key is found it is finished at
                    // once.
                    if (HttpClientProbe.bodyTiming) {
                        Object tracker = state.connectionKey(clazz, wrapper);

                        if (tracker != null)
                            pendingEntries.put(tracker, event);
                        else
                            finishAsync(event);
                    } else
                        finishAsync(event);
                }
            }
        }
    }

    // The async time is computed before the tracker and context see the event, so both record the
    // final timing.
    private void finishAsync(HttpClientProbe.RequestPayload event) {
        ZendeNoThreadManager.calculateAsyncTime(event);

        asyncTracker.recordRequestCompletion(event);

        contextImpl.recordEvent(event);
    }

    public void onError(Throwable t, Class clazz) {
        finishWithError(t);
    }

    // A failure goes only to recordFailure; finishAsync is not called, so the event is not
    // recorded as a completed request.
    private void finishWithError(Throwable t) {
        ProbeThreadState state = getState();
        state.pendingRemoteString = null;

        HttpClientProbe.RequestPayload event = state.currentEvent;
        
        if (event != null) {
            state.currentEvent = null;

            asyncTracker.recordFailure(t, event);
        }
    }

    public void onExecuteEnter(Class clazz, Object object1, Object object2, Object object3) {
        traceExecute(clazz, "doExecute", object2, object3);
    }

    // suspend is true here, so any event is parked on the thread and the remote string is saved
    // for tagResponseInternal to attach to objects passed later; a null built value skips tracing
    // entirely.
    private void traceExecute(Class clazz, String method, Object payload, Object built) {
        if (built == null)
            return;

        ProbeThreadState state = getState();
        String httpName = (String)traceCall(true, clazz, method, payload, DEFAULT_ARG_INDEX, built, state);

        if (httpName != null)
            state.pendingRemoteString = httpName;
    }

    // Same as onExecuteEnter; only the method name differs between these entry hooks, and it is
    // what enterCallSite receives.
    public void onDoExecute(Class object, Object object1, Object object2, Object object3) {
        traceExecute(object, "doExecute", object2, object3);
    }

    public void onErrorEvent(Throwable t, Class clazz) {
        finishWithError(t);
    }

    public void onResponse(Object response, Class clazz) {
        completeResponse(response, clazz);
    }

    public void onErrorDirect(Throwable t, Class clazz) {
        onErrorEvent(t, clazz);
    }

    public void onExecute(Class clazz, Object object1, Object object2, Object object3) {
        traceExecute(clazz, "execute", object2, object3);
    }

    public void onResponseDirect(Object response, Class clazz) {
        completeDirect(response, clazz);
    }

    // Works like completeResponse but takes the response as given, with no proxy check, and uses
    // keyFor rather than connectionKey to key the pending entry.
    public void completeDirect(Object response, Class clazz) {
        ProbeThreadState state = getState();
        state.pendingRemoteString = null;

        HttpClientProbe.RequestPayload event = state.currentEvent;

        if (event != null) {
            state.currentEvent = null;

            if (response != null) {
                event.setRequestMethod(state.getRemoteValue(response.getClass(), response));

                if (HttpClientProbe.bodyTiming) {
                    Object tracker = state.keyFor(clazz, response);

                    if (tracker != null)
                        pendingEntries.put(tracker, event);
                    else
                        finishAsync(event);
                } else
                    finishAsync(event);
            }
        }
    }

    public void onErrorFallback(Throwable t, Class clazz) {
        onErrorEvent(t, clazz);
    }

    public void tagRequest(Class clazz, Object object1, Object object2) {
        tagResponseInternal(object2, clazz);
    }

    public void tagResponse(Object response, Class clazz) {
        tagResponseInternal(response, clazz);
    }

    // Attaches the remote string saved by the latest execute hook to the given object; it does
    // nothing once a return or error hook has cleared that string.
    private void tagResponseInternal(Object object, Class clazz) {
        if (object != null) {
            ProbeThreadState state = getState();
            String httpName = state.pendingRemoteString;
            if (httpName != null)
                state.recordRemote(clazz, object, owner, httpName);
        }
    }

    public void releaseEntry(Class clazz, Object object1, Object object2) {
        removePending(object2);
    }

    public void cleanup(Class clazz, Object object1, Object object2) {
        removePending(object2);
    }

    // ConcurrentMap.remove hands an entry to exactly one caller, so when release and cleanup both
    // fire for the same key the event is finished only once.
    private void removePending(Object obj) {
        if (recording && HttpClientProbe.bodyTiming) {
            HttpClientProbe.RequestPayload event = (HttpClientProbe.RequestPayload)pendingEntries.remove(obj);

            if (event != null)
                finishAsync(event);
        }
    }

    // The original object is returned when there is nothing to track, when the tracker gives null,
    // or when any throwable occurs, which is passed to handleThrowable first.
    public Object wrapResult(Class clazz, Object object1, Object object2, Class object3) throws Throwable {
        if (object2 == null || (!recording && !isRemoteTracking()))
            return object2;

        try {
            ProbeThreadState state = getState();
            RequestTracker tracker = state.tracker(clazz, false);

            Object wrapped = tracker.resolveResult(object2, object3);

            if (wrapped == null)
                return object2;

            return wrapped;
        } catch (Throwable t) {
            handleThrowable(t);

            return object2;
        }
    }

    // Only OkHttpCallState objects are traced; a null payload lets traceTracked look the key up
    // itself through findKey.
    public void onStart(Class clazz, Object object1, Object object2) {
        if ((!recording && !isRemoteTracking()) || object1 == null)
            return;

        if (object2 instanceof OkHttpCallState) {
            OkHttpCallState state = (OkHttpCallState)object2;
            traceTracked(clazz, "start", null, object1, PREFIX_MODE, state);
        }
    }

    // The call state is looked up from object2, while object3 is passed on as the built value.
    public void onPrepare(Class clazz, Object object1, Object object2, Object object3) {
        if (object2 == null || (!recording && !isRemoteTracking()))
            return;

        ProbeThreadState state = getState();
        Object built = state.currentPayload(clazz, object2);

        if (built instanceof OkHttpCallState) {
            OkHttpCallState callState = (OkHttpCallState)built;
            traceTracked(clazz, "prepareRequest", null, object3, PREFIX_MODE, callState);
        }
    }

    // Here object2 is a known payload, joined to the URL through trackSuffix.
    public void onPrepareWithArg(Class clazz, Object object1, Object object2) {
        if (object1 == null || object2 == null || (!recording && !isRemoteTracking()))
            return;

        ProbeThreadState state = getState();
        Object built = state.currentPayload(clazz, object1);

        if (built instanceof OkHttpCallState) {
            OkHttpCallState stateImpl = (OkHttpCallState)built;
            traceTracked(clazz, "prepareRequest", object2, object1, SUFFIX_MODE, stateImpl);
        }
    }

    // Traces each call state once: a null data slot means not yet traced, so traceCall runs with
    // suspend false and its result is split into the payload slot (the event or null) and the data
    // slot (the remote string or NO_TRACKING). Later hooks on the same state only record the
    // stored remote string on their key. In the traceCall call below, built and payload swap
    // places, so the resolved key acts as traceCall's built value.
    private void traceTracked(Class clazz, String method,
                                    Object payload, Object built,
                                    int modeFlags, OkHttpCallState state) {
        ProbeThreadState stateImpl = getState();
        String httpName = (String)state.__ejt_getData();

        if (httpName != null) {
            // NO_TRACKING marks a request that was already handled without a remote string
            if (httpName != NO_TRACKING) {
                if (payload == null)
                    payload = stateImpl.findKey(clazz, built);

                if (payload != null)
                    stateImpl.recordRemote(clazz, payload, owner, httpName);
            }
        } else {
            if (payload == null)
                payload = stateImpl.findKey(clazz, built);

            if (payload != null) {
                Object value = traceCall(false, clazz, method, built, modeFlags, payload, getState());

                HttpClientProbe.RequestPayload event = null;
                httpName = NO_TRACKING;

                // RemoteEntry is tested before RequestPayload because it is a subclass; a plain
                // String result means a remote string with no hotspot event.
                if (value instanceof RemoteEntry) {
                    RemoteEntry remote = (RemoteEntry)value;
                    event = remote;
                    httpName = remote.remoteString;
                } else if (value instanceof HttpClientProbe.RequestPayload) {
                    event = (HttpClientProbe.RequestPayload)value;
                } else if (value instanceof String) {
                    httpName = (String)value;
                }

                state.__ejt_setPayload(event);
                state.__ejt_setData(httpName);
            }
        }
    }

    // The call state is found through eventFor; finishTracked clears its payload slot so a failure
    // is reported at most once per call.
    public void onFailure(Class clazz, Object object1, Exception exception) {
        if (!recording || object1 == null || exception == null)
            return;

        ProbeThreadState state = getState();
        Object event = state.eventFor(clazz, object1);

        if (event instanceof OkHttpCallState) {
            OkHttpCallState stateImpl = (OkHttpCallState)event;
            finishTracked(exception, stateImpl);
        }
    }

    // Here object1 is the call state itself, cast without a lookup.
    public void onFailureDirect(Class clazz, Object object1, Exception exception) {
        if (!recording || exception == null)
            return;

        finishTracked(exception, (OkHttpCallState)object1);
    }

    private void finishTracked(Exception exception, OkHttpCallState state) {
        HttpClientProbe.RequestPayload event = (HttpClientProbe.RequestPayload)state.__ejt_getPayload();

        if (event != null) {
            state.__ejt_setPayload(null);

            asyncTracker.recordFailure(exception, event);
        }
    }

    // Only used with body timing, when onComplete leaves the event in the payload slot so it is
    // finished here once the body ends.
    public void onFinish(Class clazz, Object object) {
        if (!recording || !HttpClientProbe.bodyTiming)
            return;

        OkHttpCallState state = (OkHttpCallState)object;
        HttpClientProbe.RequestPayload event = (HttpClientProbe.RequestPayload)state.__ejt_getPayload();

        if (event != null) {
            state.__ejt_setPayload(null);

            finishAsync(event);
        }
    }

    // Sets the request method from the response in every case; without body timing the event is
    // finished now, otherwise it stays for onFinish.
    public void onComplete(Class clazz, Object object1, Object object2) {
        if (!recording || object2 == null)
            return;

        OkHttpCallState state = (OkHttpCallState)object1;
        HttpClientProbe.RequestPayload event = (HttpClientProbe.RequestPayload)state.__ejt_getPayload();

        if (event != null) {
            event.setRequestMethod(getState().getRemoteValue(clazz, object2));

            if (!HttpClientProbe.bodyTiming) {
                state.__ejt_setPayload(null);

                finishAsync(event);
            }
        }
    }

    // The async site is captured on the submitting thread and carried by AsyncRunnable; when no
    // site can be made the original runnable is returned unchanged.
    public Runnable wrapRunnable(Class clazz, Runnable object) {
        if (object != null) {
            boolean recording = this.recording;
            boolean tracking = isRemoteTracking();

            if (recording || tracking) {
                ProbeThreadState state = getState();
                AgentSite agentSite = state.agentSite.createAsyncSite(tracking, recording, 32768);

                if (agentSite != null)
                    return new AsyncRunnable(agentSite, object);
            }
        }

        return object;
    }

    // Event that also carries the remote string, so one traceCall result can give traceTracked
    // both values.
    protected static class RemoteEntry extends HttpClientProbe.RequestPayload {
        public final String remoteString;

        public RemoteEntry(com.zendeno.agent.probe.context.ProbeContext context, String key, String url, String value, String httpName) {
            super(context, key, url, value);

            this.remoteString = httpName;
        }
    }
}
