/*
 * Records outgoing HTTP client requests made through HttpURLConnection, the java.net.http client,
 * OkHttp, Jersey and CXF. Each request becomes a payload, an event and per-second telemetry, and a
 * call-site header can be added to it for remote tracking. The hooks from getInterceptionMethods
 * call the public handlers, which pass work along through a per-thread ProbeThreadState: a payload
 * is created on entry, parked in currentRequest or pendingConnections, and finished by a response,
 * error or callback hook. Async work carries an AsyncSite into the executing thread through
 * wrapped runnables, callables and callback objects.
 */
package com.zendeno.agent.probe.httpclient;

import com.zendeno.agent.Agent;
import com.zendeno.agent.DefaultScriptContext;
import com.zendeno.agent.AsyncCallbacks;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.AsyncSite;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.PayloadHandler;
import com.zendeno.agent.probe.ProbeBase;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeSettings;
import com.zendeno.agent.probe.TelemetryProbe;
import com.zendeno.agent.probe.core.ProbeRecorder;
import com.zendeno.agent.probe.core.ProbeRuntime;
import com.zendeno.agent.probe.core.ProbeSetupContext;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.probe.inject.OkHttpCallState;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.setup.ExtraHandler;
import com.zendeno.agent.probe.setup.ExtraHandlers;
import com.zendeno.agent.probe.setup.HandlerType;
import com.zendeno.agent.probe.setup.MethodHandler;
import com.zendeno.agent.probe.setup.MethodHandlers;
import com.zendeno.agent.probe.setup.ProbeOptions;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.scripts.HttpClientHotspotScript;
import com.zendeno.agent.scripts.HttpClientTrackingScript;
import com.zendeno.agent.util.AsyncResultListener;
import com.zendeno.agent.util.InterceptionSpec;
import com.zendeno.agent.util.Callback;
import com.zendeno.agent.util.VmInfo;
import com.zendeno.agent.util.reflect.Reflection;
import com.zendeno.api.agent.probe.DataType;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.PayloadInfo;
import com.zendeno.api.agent.probe.ProbeContext;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.Unit;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

@ExtraHandlers(value={@ExtraHandler(name="okStreamAllocRelease", type=HandlerType.OBJECT), @ExtraHandler(name="okInit", type=HandlerType.OBJECT, index=0), @ExtraHandler(name="jaxSubmit", type=HandlerType.CALLABLE, index=0), @ExtraHandler(name="jaxSupplyAsync", type=HandlerType.OBJECT, index=0)})
@MethodHandlers(value={@MethodHandler(name="urlGetInputStream", flags=66816)})
public class HttpClientProbe extends ProbeBase implements TelemetryProbe {
    private static final String IBM_HTTPS_CLIENT_CLASS = "com/ibm/net/ssl/www2/protocol/https/c";
    private static final String HTTP_URL_CONNECTION_CLASS = "sun.net.www.protocol.http.HttpURLConnection";
    private static final String HTTP_CLIENT_CLASS = "sun.net.www.http.HttpClient";
    private static final String HTTPS_CLIENT_CLASS = "sun.net.www.protocol.https.HttpsClient";
    // Same value as the order(200) given to both Jersey ClientRuntime hooks in
    // getInterceptionMethods.
    private static final int JERSEY_HOOK_ORDER = 200;
    // Header name used when no other is supplied; the no-argument constructor passes this same
    // literal, and every remote tracking handler reads or writes the header stored in
    // remoteHeaderName.
    public static final String DEFAULT_HEADER_NAME = "X-ejt-ws-cs";
    public static final String ALT_HEADER_NAME = "X-ejt-pws";
    private static final String EMPTY_STRING = "";
    // These four counters are raised by updateCounters on whatever thread finishes a request and
    // drained by fillTelemetryData, which resets each to zero per sample; setRecording(false) also
    // zeroes them.
    final AtomicLong completedCount = new AtomicLong();
    final AtomicLong durationSum = new AtomicLong();
    final AtomicLong httpErrorCount = new AtomicLong();
    final AtomicLong exceptionCount = new AtomicLong();
    // Event type codes returned by RequestPayload.getEventType; getMetaData names them in this
    // same order as Completed, HTTP error and Exception, and updateCounters picks a counter by
    // them.
    static final int EVENT_COMPLETED = 0;
    static final int EVENT_HTTP_ERROR = 1;
    static final int EVENT_EXCEPTION = 2;
    static final String OKHTTP_LISTENER_CLASS = "com/jprofiler/agent/callee/OkHttp3EventListener";
    // startRequest passes this callback into every wrapped java.net.http body handler, so it is
    // the path by which send and sendAsync requests are completed or failed.
    private final Callback<RequestPayload> completionCallback;
    // Each thread gets its own ProbeThreadState on its first get(), so the hooks running on one
    // thread share the current request, URL, nesting count, async site and cached reflection
    // lookups without locking.
    private static final ThreadLocal<ProbeThreadState> THREAD_STATE = new ThreadLocal<ProbeThreadState>(){

        protected ProbeThreadState createState() {
            return new ProbeThreadState();
        }

        @Override
        protected ProbeThreadState initialValue() {
            return this.createState();
        }
    };
    private final String remoteHeaderName;
    // Maps an in-flight connection to its request. With bodyTiming the key is the object passed as
    // result and the value a ConnectionEntry; without it the key is the HttpURLConnection and the
    // value the RequestPayload itself, which is why each reader casts according to bodyTiming. The
    // same map is handed to RequestProbe and ResponseProbe.
    private final ConcurrentMap<Object, Object> pendingConnections;
    // These configuration fields are static, so the values from the latest setConfiguration call
    // apply to every instance of the probe.
    static boolean recordUrls = true;
    static HttpClientHotspotScript hotspotScript;
    static HttpClientTrackingScript trackingScript;
    static boolean bodyTiming;
    private final RequestProbe requestProbe;
    private final ResponseProbe responseProbe;
    private static final PayloadHandler PAYLOAD_HANDLER;

    // Uses the default header name with the probe enabled.
    public HttpClientProbe() {
        this(true, "X-ejt-ws-cs");
    }

    // enabled goes to the base class and to both sub-probes; headerName becomes remoteHeaderName
    // here and in both sub-probes.
    public HttpClientProbe(boolean enabled, String headerName) {
        super(enabled);
        this.remoteHeaderName = headerName;
        // onResult does nothing once recording has stopped. onError fails the payload and then
        // marks it with STATUS_CANCELLED (-100); finishSendWithError checks for that mark so a
        // failure already reported here is not reported a second time.
        this.completionCallback = new Callback<RequestPayload>(){

            public void onResult(RequestPayload payload, int statusCode) {
                if (HttpClientProbe.this.recording) {
                    payload.setStatusCode(statusCode);
                    HttpClientProbe.this.finishAsyncRequest(payload);
                }
            }

            public void onError(RequestPayload payload, Throwable error) {
                HttpClientProbe.this.failRequest(error, payload);
                payload.setStatusCode(-100);
            }
        };
        this.pendingConnections = new com.zendeno.agent.util.a.a.b.g().f(16).j().e();
        // Both sub-probes get the same thread-local, the same pending map and this probe, so state
        // written by any of them is visible to the others on the same thread.
        this.requestProbe = new RequestProbe(enabled, headerName, THREAD_STATE, this.pendingConnections, this);
        this.responseProbe = new ResponseProbe(enabled, headerName, THREAD_STATE, this.pendingConnections, this);
    }

    @Override
    public ProbeMetaData getMetaData() {
        // The three type names line up with event codes 0, 1 and 2, and the three additional data
        // columns line up with the array RequestPayload.toValues returns: status code, method and
        // throwable text.
        MetaDataImpl metaData = (MetaDataImpl)ProbeMetaData.create("HTTP Requests").payload(true).events(true).telemetry(true).controlObjectView(false);
        metaData.customTypeNames("Completed", "HTTP error", "Exception");
        metaData.addAdditionalData("Status Code", DataType.INT);
        metaData.addAdditionalData("Method", DataType.INTERNED_STRING);
        metaData.addAdditionalData("Throwable", DataType.STRING, true);
        this.configureTelemetry(metaData);
        metaData.deferredOperations(true);
        metaData.async(true);
        return metaData;
    }

    // Registers four values in the index order fillTelemetryData writes into its array: completed,
    // HTTP errors, exceptions, then the average completed duration in microseconds.
    protected void configureTelemetry(MetaDataImpl metaData) {
        metaData.startTelemetryGroup("Requests", true);
        metaData.addCustomTelemetry("Completed", Unit.PER_SECOND, 0, "rc", true);
        metaData.addCustomTelemetry("HTTP errors", Unit.PER_SECOND, 0, "rh", true);
        metaData.addCustomTelemetry("Exceptions", Unit.PER_SECOND, 0, "re", true);
        metaData.startTelemetryGroup("Average Completed Request Duration");
        metaData.addCustomTelemetry("Average Completed Request Duration", Unit.MICROSECONDS, 0, "at", true);
    }

    public InterceptionMethod[] getInterceptionMethods() {
        String methodName;
        boolean legacyURLNew;
        int[] args;
        int[] skip;
        // Without either VM capability the client factory methods have no connection parameter
        legacyURLNew = !VmInfo.isModernVm() && !VmInfo.isPatchedVm();
        // The newer client factory signatures end with the HttpURLConnection, so their exit
        // arguments name index 4 for HttpClient.New and index 6 for HttpsClient.New along with the
        // URL index; the legacy signatures lack that parameter and keep only the URL index.
        methodName = "urlNew";
        args = new int[]{0, 4};
        skip = new int[]{1, 6};
        if (legacyURLNew) {
            methodName = "urlNewPrev";
            args = new int[]{0};
            skip = new int[]{1};
        }
        // Hooks registered on every VM: the java.net.http MultiExchange constructor and the
        // redirect and authentication request copies, the HttpURLConnection client factories, the
        // Jersey async runtime and submit calls, and the CXF async response handler.
        InterceptionMethod[] methods = new InterceptionMethod[]{new InterceptionSpec("jdk.internal.net.http.MultiExchange", "<init>", "(Ljava/net/http/HttpRequest;Ljdk/internal/net/http/HttpRequestImpl;Ljdk/internal/net/http/HttpClientImpl;Ljava/net/http/HttpResponse$BodyHandler;Ljava/net/http/HttpResponse$PushPromiseHandler;Ljava/security/AccessControlContext;)V", 14336).handler("javaMultiExchangeInit").entryArgRange(0, 1), new InterceptionSpec("jdk/internal/net/http/HttpRequestImpl", "newInstanceForRedirection", "(Ljava/net/URI;Ljava/lang/String;Ljdk/internal/net/http/HttpRequestImpl;)Ljdk/internal/net/http/HttpRequestImpl;", 5120).handler("javaNewRequest").exitArgs(new int[]{2}), new InterceptionSpec("jdk/internal/net/http/HttpRequestImpl", "newInstanceForRedirection", "(Ljava/net/URI;Ljava/lang/String;Ljdk/internal/net/http/HttpRequestImpl;Z)Ljdk/internal/net/http/HttpRequestImpl;", 5120).handler("javaNewRequest").exitArgs(new int[]{2}), new InterceptionSpec("jdk/internal/net/http/HttpRequestImpl", "newInstanceForAuthentication", "(Ljdk/internal/net/http/HttpRequestImpl;)Ljdk/internal/net/http/HttpRequestImpl;", 5120).handler("javaNewRequest").exitArgs(new int[]{0}), new InterceptionSpec("sun.net.www.http.HttpClient", "New", "(Ljava/net/URL;Ljava/net/Proxy;IZLsun/net/www/protocol/http/HttpURLConnection;)Lsun/net/www/http/HttpClient;", 134217728).handler(methodName).entryArgs(new int[]{0}).exitArgs(args), new InterceptionSpec("sun.net.www.protocol.https.HttpsClient", "New", "(Ljavax/net/ssl/SSLSocketFactory;Ljava/net/URL;Ljavax/net/ssl/HostnameVerifier;Ljava/net/Proxy;ZILsun/net/www/protocol/http/HttpURLConnection;)Lsun/net/www/http/HttpClient;", 134217728).handler(methodName).entryArgs(new int[]{1}).exitArgs(skip), new InterceptionSpec("com/ibm/net/ssl/www2/protocol/https/c", "a", "(Ljavax/net/ssl/SSLSocketFactory;Ljava/net/URL;Ljavax/net/ssl/HostnameVerifier;Ljava/net/Proxy;ZILsun/net/www/protocol/http/HttpURLConnection;)Lsun/net/www/http/HttpClient;", 134217728).handler(methodName).entryArgs(new int[]{1}).exitArgs(skip), new InterceptionSpec("org.glassfish.jersey.client.ClientRuntime", "createRunnableForAsyncProcessing", "(Lorg/glassfish/jersey/client/ClientRequest;Lorg/glassfish/jersey/client/ResponseCallback;)Ljava/lang/Runnable;", 268443648).handler("jerseyAsync").captureFields(new String[]{"connector"}).order(200), new InterceptionSpec("org.glassfish.jersey.client.ClientRuntime", "submit", "(Ljava/util/concurrent/ExecutorService;Ljava/lang/Runnable;)Ljava/util/concurrent/Future;", 14336).handler("jerseyAsyncSubmit").captureFields(new String[]{"connector"}).entryArgs(new int[]{1}).replaceArg(1).order(200), new InterceptionSpec("org.apache.cxf.transport.http.URLConnectionHTTPConduit$URLConnectionWrappedOutputStream", "handleResponseAsync", "()V", 24576).handler("cxfHandleResponseAsync")};
        // Adds hooks for the older factory signatures and for the HttpURLConnection methods that
        // create or reconnect a client; the HTTPS connection class named in them depends on the VM
        // type reported by VmInfo.
        if (legacyURLNew || ProbeRuntime.needsLegacyHooks()) {
            String httpsClientClass = VmInfo.isIbmVm() ? "com/ibm/net/ssl/www2/protocol/https/d" : "sun.net.www.protocol.https.AbstractDelegateHttpsURLConnection";
            methods = HttpClientProbe.combine(methods, new InterceptionMethod[]{new InterceptionSpec("sun.net.www.http.HttpClient", "New", "(Ljava/net/URL;Ljava/net/Proxy;IZ)Lsun/net/www/http/HttpClient;", 134217728).handler("urlNewPrev").entryArgs(new int[]{0}).exitArgs(new int[]{0}), new InterceptionSpec("sun.net.www.protocol.https.HttpsClient", "New", "(Ljavax/net/ssl/SSLSocketFactory;Ljava/net/URL;Ljavax/net/ssl/HostnameVerifier;Ljava/net/Proxy;ZI)Lsun/net/www/http/HttpClient;", 134217728).handler("urlNewPrev").entryArgs(new int[]{1}).exitArgs(new int[]{1}), new InterceptionSpec("com/ibm/net/ssl/www2/protocol/https/c", "a", "(Ljavax/net/ssl/SSLSocketFactory;Ljava/net/URL;Ljavax/net/ssl/HostnameVerifier;Ljava/net/Proxy;ZI)Lsun/net/www/http/HttpClient;", 134217728).handler("urlNewPrev").entryArgs(new int[]{1}).exitArgs(new int[]{1}), new InterceptionSpec("sun.net.www.protocol.http.HttpURLConnection", "getNewHttpClient", "(Ljava/net/URL;Ljava/net/Proxy;I)Lsun/net/www/http/HttpClient;", 24832).handler("urlNewPrevOuter"), new InterceptionSpec("sun.net.www.protocol.http.HttpURLConnection", "getNewHttpClient", "(Ljava/net/URL;Ljava/net/Proxy;IZ)Lsun/net/www/http/HttpClient;", 24832).handler("urlNewPrevOuter"), new InterceptionSpec("sun.net.www.protocol.http.HttpURLConnection", "setNewClient", "(Ljava/net/URL;Z)V", 24832).handler("urlNewPrevOuter"), new InterceptionSpec("sun.net.www.protocol.http.HttpURLConnection", "proxiedConnect", "(Ljava/net/URL;Ljava/lang/String;IZ)V", 24832).handler("urlNewPrevOuter"), new InterceptionSpec(httpsClientClass, "getNewHttpClient", "(Ljava/net/URL;Ljava/net/Proxy;I)Lsun/net/www/http/HttpClient;", 24832).handler("urlNewPrevOuter"), new InterceptionSpec(httpsClientClass, "getNewHttpClient", "(Ljava/net/URL;Ljava/net/Proxy;IZ)Lsun/net/www/http/HttpClient;", 24832).handler("urlNewPrevOuter"), new InterceptionSpec(httpsClientClass, "setNewClient", "(Ljava/net/URL;Z)V", 24832).handler("urlNewPrevOuter"), new InterceptionSpec(httpsClientClass, "proxiedConnect", "(Ljava/net/URL;Ljava/lang/String;IZ)V", 24832).handler("urlNewPrevOuter")});
        }
        if (zendeno) {
            // followRedirect0 with its three-argument descriptor is hooked unless legacyURLNew
            // selects the no-argument followRedirect.
            String methodRedirectName = "followRedirect0";
            String methodRedirectDesc = "(Ljava/lang/String;ILjava/net/URL;)Z";
            if (legacyURLNew) {
                methodRedirectName = "followRedirect";
                methodRedirectDesc = "()Z";
            }
            // These hooks are only placed in front of the common list when the zendeno flag is
            // set.
            return HttpClientProbe.combine(new InterceptionMethod[]{new InterceptionSpec("okhttp3/RealCall", "newRealCall", "(Lokhttp3/OkHttpClient;Lokhttp3/Request;Z)Lokhttp3/RealCall;", 0).handler("okNewCall").entryArgs(new int[]{1}), new InterceptionSpec("okhttp3/RealCall", "getResponseWithInterceptorChain", "()Lokhttp3/Response;", 1024).handler("okGetResponse"), new InterceptionSpec("okhttp3/RealCall$Companion", "newRealCall", "(Lokhttp3/OkHttpClient;Lokhttp3/Request;Z)Lokhttp3/RealCall;", 0).handler("okNewCall").entryArgs(new int[]{1}), new InterceptionSpec("okhttp3/internal/connection/RealCall", "<init>", "(Lokhttp3/OkHttpClient;Lokhttp3/Request;Z)V", 16384).handler("okInitCall").entryArgs(new int[]{1}), new InterceptionSpec("okhttp3/internal/connection/RealCall", "getResponseWithInterceptorChain$okhttp", "()Lokhttp3/Response;", 1024).handler("okGetResponse"), new InterceptionSpec(OKHTTP_LISTENER_CLASS, "callStart", "(Lokhttp3/Call;)V", 6144).handler("okCallStart"), new InterceptionSpec(OKHTTP_LISTENER_CLASS, "responseHeadersEnd", "(Lokhttp3/Call;Lokhttp3/Response;)V", 6144).handler("okCallResponse").entryArgs(new int[]{1}), new InterceptionSpec(OKHTTP_LISTENER_CLASS, "callEnd", "(Lokhttp3/Call;)V", 6144).handler("okCallEnd"), new InterceptionSpec(OKHTTP_LISTENER_CLASS, "callFailed", "(Lokhttp3/Call;Ljava/io/IOException;)V", 6144).handler("okCallFailed").entryArgs(new int[]{1}), new InterceptionSpec(OKHTTP_LISTENER_CLASS, "requestHeadersStart", "(Lokhttp3/Call;)V", 6144).handler("okHeaderStart"), new InterceptionSpec("okhttp3.internal.http1.Http1Codec", "writeRequest", "(Lokhttp3/Headers;Ljava/lang/String;)V", 6144).handler("okWriteHeaders").entryArgs(new int[]{0}).replaceArg(0), new InterceptionSpec("okhttp3.internal.http2.Http2Codec", "http2HeadersList", "(Lokhttp3/Request;)Ljava/util/List;", 5120).handler("okHttp2Headers"), new InterceptionSpec("okhttp3.internal.http1.Http1ExchangeCodec", "writeRequest", "(Lokhttp3/Headers;Ljava/lang/String;)V", 6144).handler("okWriteHeaders").entryArgs(new int[]{0}).replaceArg(0), new InterceptionSpec("okhttp3.internal.http2.Http2ExchangeCodec", "http2HeadersList", "(Lokhttp3/Request;)Ljava/util/List;", 5120).handler("okHttp2Headers"), new InterceptionSpec("okhttp3.internal.http2.Http2ExchangeCodec$Companion", "http2HeadersList", "(Lokhttp3/Request;)Ljava/util/List;", 5120).handler("okHttp2Headers"), new InterceptionSpec("jdk.internal.net.http.HttpClientImpl", "sendAsync", "(Ljava/net/http/HttpRequest;Ljava/net/http/HttpResponse$BodyHandler;Ljava/net/http/HttpResponse$PushPromiseHandler;Ljava/util/concurrent/Executor;)Ljava/util/concurrent/CompletableFuture;", 268443648).handler("javaSendAsync").entryArgRange(0, 1).replaceArg(1), new InterceptionSpec("jdk.internal.net.http.HttpClientImpl", "send", "(Ljava/net/http/HttpRequest;Ljava/net/http/HttpResponse$BodyHandler;)Ljava/net/http/HttpResponse;", 8192).handler("javaSend").entryArgRange(0, 1).replaceArg(1), new InterceptionSpec("sun.net.www.protocol.https.HttpsClient", "putInKeepAliveCache", "()V", 14336).handler("urlFinished"), new InterceptionSpec("com/ibm/net/ssl/www2/protocol/https/c", "putInKeepAliveCache", "()V", 14336).handler("urlFinished"), new InterceptionSpec("sun.net.www.http.HttpClient", "putInKeepAliveCache", "()V", 14336).handler("urlFinished"), new InterceptionSpec("sun.net.www.http.HttpClient", "closeServer", "()V", 14336).handler("urlFinished"), new InterceptionSpec("sun.net.www.protocol.http.HttpURLConnection", methodRedirectName, methodRedirectDesc, 16640).handler("urlRedirect"), new InterceptionSpec("sun.net.www.protocol.http.HttpURLConnection", "disconnect", "()V", 16640).handler("urlDisconnect")}, methods);
        }
        return methods;
    }

    // Returns the calling thread's state, creating it on first use.
    public static ProbeThreadState getThreadState() {
        return THREAD_STATE.get();
    }

    public void fillTelemetryData(ProbeContext context, long[] data) {
        // getAndSet drains each counter, so each call reports only what happened since the
        // previous call. Example: 4 completions with a duration sum of 2000 give data[3] = 500;
        // with no completions data[3] is Long.MIN_VALUE instead of a division by zero.
        long completed = this.completedCount.getAndSet(0L);
        long sum = this.durationSum.getAndSet(0L);
        data[0] = completed;
        data[1] = this.httpErrorCount.getAndSet(0L);
        data[2] = this.exceptionCount.getAndSet(0L);
        if (completed > 0L) {
            data[3] = sum / completed;
        } else {
            data[3] = Long.MIN_VALUE;
        }
    }

    @Override
    public void setRecording(boolean enabled, boolean newTracking, boolean eventRecording) {
        this.requestProbe.setRecording(enabled, newTracking, eventRecording);
        this.responseProbe.setRecording(enabled, newTracking, eventRecording);
        super.setRecording(enabled, newTracking, eventRecording);
        if (!enabled) {
            this.completedCount.set(0L);
            this.durationSum.set(0L);
            this.httpErrorCount.set(0L);
            this.exceptionCount.set(0L);
        }
    }

    // Adds the call-site header to a java.net.http request being built, using the RequestContext
    // that startRequest pushed on this thread's context stack; nothing is added when the top entry
    // is null, is not a RequestContext or has no call site.
    public void addRemoteHeader(Class<?> caller, Object request, Object context, Object headersBuilder) {
        if (context != null && this.isRemoteTracking()) {
            ProbeThreadState state = HttpClientProbe.getThreadState();
            Object data = state.contextStack.peek();
            if (data instanceof RequestContext) {
                RequestContext requestContext = (RequestContext)data;
                if (requestContext.callSite != null) {
                    String id = requestContext.callSite.getRemoteStringInAgent();
                    state.addHeader(headersBuilder, this.remoteHeaderName, id);
                }
            }
        }
    }

    // A sendAsync reached while a send is in progress on this thread returns the argument
    // unchanged, so one call yields one payload; wrapFuture and clearRequestOnError pop the stack
    // only under the same condition, keeping push and pop paired.
    public Object wrapSendAsync(Class<?> caller, Object delegate, Object context, Object request, Class<?> requestClass) {
        ProbeThreadState state = HttpClientProbe.getThreadState();
        if (!state.inSend) {
            return this.startRequest(caller, "sendAsync", context, request, state);
        }
        return request;
    }

    // Pairs with the push that startRequest made for sendAsync. A failed future fails the payload;
    // success is left to completionCallback, which startRequest passed into the wrapped body
    // handler. currentRequest is cleared because the payload now travels with the future and its
    // listener.
    public Object wrapFuture(Object future, Class<?> caller, Class<?> delegate) {
        ProbeThreadState state = HttpClientProbe.getThreadState();
        if (!state.inSend) {
            state.contextStack.pop();
            if (this.recording) {
                final RequestPayload payload = state.currentRequest;
                if (payload != null) {
                    future = AsyncCallbacks.getInstance().addListener(future, new AsyncResultListener<Object>(){

                        public void onSuccess(Object result, Object param) {
                        }

                        public void onFailure(Object param, Throwable error) {
                            HttpClientProbe.this.failRequest(error, payload);
                        }
                    }, null);
                }
            }
            state.currentRequest = null;
        }
        return future;
    }

    // Exception exit of sendAsync: undoes the stack push and drops the payload from the thread
    // without recording a failure.
    public void clearRequestOnError(Throwable error, Class<?> caller) {
        ProbeThreadState state = HttpClientProbe.getThreadState();
        if (!state.inSend) {
            state.contextStack.pop();
            state.currentRequest = null;
        }
    }

    // inSend is set before startRequest, so a sendAsync reached on this thread during the send is
    // skipped by wrapSendAsync and wrapFuture.
    public Object wrapSend(Class<?> caller, Object delegate, Object context, Object request, Class<?> requestClass) {
        ProbeThreadState state = HttpClientProbe.getThreadState();
        state.inSend = true;
        return this.startRequest(caller, "send", context, request, state);
    }

    // Normal exit of send: the payload is finished through completionCallback, so this only resets
    // the thread state and pops the entry pushed by startRequest.
    public void finishSend(Object delegate, Class<?> caller) {
        ProbeThreadState state = HttpClientProbe.getThreadState();
        state.inSend = false;
        state.contextStack.pop();
        state.currentRequest = null;
    }

    // Fails the payload unless its status is STATUS_CANCELLED (-100), the mark
    // completionCallback.onError leaves after it has already failed the same payload.
    public void finishSendWithError(Throwable error, Class<?> caller) {
        ProbeThreadState state = HttpClientProbe.getThreadState();
        state.inSend = false;
        state.contextStack.pop();
        if (this.recording) {
            RequestPayload payload = state.currentRequest;
            if (payload != null && payload.getStatusCode() != -100) {
                this.failRequest(error, payload);
            }
        }
        state.currentRequest = null;
    }

    // Sets up the RequestContext and RequestPayload for a java.net.http call. The call site comes
    // from the pending async site (skipped when its id is 0), else from an enclosing
    // RequestContext, else from a newly entered site; a tracking script can veto it. The finally
    // block always pushes, even null or after an early return, so each pop in the exit handlers
    // has a matching push.
    private Object startRequest(Class<?> caller, String methodName, Object context, Object request, ProbeThreadState state) {
        RequestContext requestContext = null;
        try {
            AsyncSite asyncSite = state.asyncSite;
            URI uri = null;
            if (this.isRemoteTrackingUpdatePossible()) {
                boolean track = true;
                if (trackingScript != null) {
                    uri = HttpClientBridge.getUri(context);
                    if (uri != null) {
                        track = HttpClientProbe.shouldTrackUrl(uri.toString(), trackingScript);
                    }
                }
                if (track) {
                    requestContext = new RequestContext();
                    if (asyncSite != null) {
                        if (asyncSite.getId() != 0) {
                            requestContext.callSite = asyncSite;
                            requestContext.ownsCallSite = true;
                        }
                    } else {
                        Object current = state.contextStack.peek();
                        if (current instanceof RequestContext) {
                            CallSite currentSite = ((RequestContext)current).callSite;
                            if (currentSite != null) {
                                requestContext.callSite = currentSite;
                                requestContext.ownsCallSite = true;
                            } else {
                                // setCallSite turns a returned id of 0 into a null call site, so
                                // later header code adds nothing for it.
                                requestContext.setCallSite(state.threadManager.enterCallSite(caller.getName(), methodName, true));
                            }
                        } else {
                            requestContext.setCallSite(state.threadManager.enterCallSite(caller.getName(), methodName, true));
                        }
                    }
                }
            }
            // Remote tracking can run while recording is off, but only recording needs a payload.
            // A URI already read for the tracking script is reused; a missing URI or a null name
            // from HttpClientNames leaves the argument unwrapped.
            if (!this.recording) {
                return request;
            }
            if (uri == null) {
                uri = HttpClientBridge.getUri(context);
            }
            if (uri == null) {
                return request;
            }
            String requestName = HttpClientNames.fromUri(uri, hotspotScript);
            if (requestName == null) {
                return request;
            }
            // The URL string is stored only when recordUrls is set; the HTTP method is taken from
            // the request context through HttpClientBridge.
            RequestPayload payload = new RequestPayload(this.contextImpl, requestName, recordUrls ? uri.toString() : null, HttpClientBridge.getMethod(context));
            state.threadManager.fillAsync(asyncSite, payload, 32768);
            state.currentRequest = payload;
            // The send and sendAsync hooks replace argument 1, the BodyHandler, with what is
            // returned here, so the wrapped handler reports back through completionCallback.
            return HttpClientBridge.wrapBodyHandler(request, this.completionCallback, payload, bodyTiming);
        }
        finally {
            state.contextStack.push(requestContext);
        }
    }

    // Counters are updated even when event recording is off; async timing, the exception text and
    // the event are only produced when eventRecording is set.
    void failRequest(Throwable error, RequestPayload payload) {
        this.updateCounters(payload, 2);
        if (this.eventRecording) {
            ZendeNoThreadManager.calculateAsyncTime(payload);
            payload.setException(error);
            this.emitRequestEvent(payload, 2);
        }
    }

    // Copies the call-site header already present on the object passed as url, read through its
    // getSystemHeadersBuilder map, into headersBuilder. The Method objects are looked up once per
    // thread and cached in the thread state. Only the first value is copied; an absent header, an
    // empty list or a null value adds nothing.
    public void readRemoteHeader(Object headersBuilder, Class<?> caller, Object url) {
        if (this.isRemoteTracking()) {
            ProbeThreadState state = HttpClientProbe.getThreadState();
            if (state.systemHeadersMethod == null) {
                state.systemHeadersMethod = Reflection.declaredMethod(caller, "getSystemHeadersBuilder", new Class[0]);
            }
            Object builder = state.systemHeadersMethod.invoke(url);
            if (builder != null) {
                if (state.mapMethod == null) {
                    state.mapMethod = Reflection.declaredMethod(builder.getClass(), "map", new Class[0]);
                }
                Map map = (Map)state.mapMethod.invoke(builder);
                if (map != null) {
                    List headerValues = (List)map.get(this.remoteHeaderName);
                    if (headerValues != null && headerValues.size() > 0) {
                        String headerValue = (String)headerValues.get(0);
                        if (headerValue != null) {
                            state.addHeader(headersBuilder, this.remoteHeaderName, headerValue);
                        }
                    }
                }
            }
        }
    }

    // Only acts with bodyTiming. When captureRequestBody has set existingHeader, the pending entry
    // moves to state.connectionEntry for failCurrentRequest and beginConnection. Otherwise the
    // connection's reuse field is read, and a false value completes the pending request at once.
    public void onConnectionReuse(Class<?> caller, Object connection) {
        if (this.recording && bodyTiming) {
            ProbeThreadState state = HttpClientProbe.getThreadState();
            if (state.existingHeader != null) {
                ConnectionEntry entry = (ConnectionEntry)this.pendingConnections.remove(connection);
                if (entry != null) {
                    state.connectionEntry = entry;
                }
            } else {
                if (state.reuseField == null) {
                    state.reuseField = Reflection.field(caller, "reuse");
                }
                Boolean reuse = (Boolean)state.reuseField.get(connection);
                if (reuse != null && !reuse.booleanValue()) {
                    ConnectionEntry entry = (ConnectionEntry)this.pendingConnections.remove(connection);
                    if (entry != null) {
                        this.completeRequest(state, (HttpURLConnection)entry.connectionRef.get(), entry.request);
                    }
                }
            }
        }
    }

    // state.responseCode is -10 after resetResponseCode until recordResponseCode stores a code; in
    // that case the code is read from the connection. A connection already collected from a
    // ConnectionEntry arrives as null, giving status 0 and keeping the method recorded earlier.
    private void completeRequest(ProbeThreadState state, HttpURLConnection conn, RequestPayload payload) {
        int code = state.responseCode;
        if (code == -10) {
            code = HttpClientProbe.readResponseCode(state, conn);
        }
        payload.setStatusCode(code);
        if (conn != null) {
            payload.setRequestMethod(conn.getRequestMethod());
        }
        ZendeNoThreadManager.calculateAsyncTime(payload);
        this.recordRequestCompletion(payload);
        this.contextImpl.payloadFinished(payload);
    }

    // Reads the responseCode field by reflection and caches the Field per thread; -1, the value
    // HttpURLConnection holds before a code is known, and a null connection both yield 0.
    private static int readResponseCode(ProbeThreadState state, HttpURLConnection conn) {
        int ret = 0;
        if (conn != null) {
            if (state.responseCodeField == null) {
                state.responseCodeField = Reflection.field(HttpURLConnection.class, "responseCode");
            }
            Integer resp = (Integer)state.responseCodeField.get(conn);
            if (resp != null) {
                ret = resp;
                if (ret == -1) {
                    ret = 0;
                }
            }
        }
        return ret;
    }

    // With bodyTiming the code is only stored in the thread state for a later completeRequest;
    // otherwise the payload pending for this connection is completed now.
    public void recordResponseCode(Class<?> caller, Object connection) {
        if (this.recording) {
            ProbeThreadState state = HttpClientProbe.getThreadState();
            int code = HttpClientProbe.readResponseCode(state, (HttpURLConnection)connection);
            if (bodyTiming) {
                state.responseCode = code;
            } else {
                RequestPayload payload = (RequestPayload)this.pendingConnections.remove(connection);
                if (payload != null) {
                    payload.setStatusCode(code);
                    this.completeRequest(state, (HttpURLConnection)connection, payload);
                }
            }
        }
    }

    public void resetResponseCode(Class<?> caller) {
        HttpClientProbe.getThreadState().responseCode = -10;
    }

    // Reads the call-site header value from the request headers of a POST connection and stores it
    // in existingHeader, or the EMPTY_STRING marker when the method is not POST or no String value
    // is found. While existingHeader is non-null, startRequestFromUrl creates no payload and
    // beginConnection and failCurrentRequest work with the pending ConnectionEntry.
    public void captureRequestBody(Class<?> caller, Object connection) {
        if (this.recording || this.tracking) {
            String bodyText = EMPTY_STRING;
            HttpURLConnection urlConnection = (HttpURLConnection)connection;
            if (urlConnection.getRequestMethod().equals("POST")) {
                Object value;
                ProbeThreadState state = HttpClientProbe.getThreadState();
                Object headers = state.getRequestHeaders(urlConnection);
                if (headers != null && (value = this.findRemoteValue(state, headers)) instanceof String) {
                    bodyText = (String)value;
                }
            }
            HttpClientProbe.getThreadState().existingHeader = bodyText;
        }
    }

    // Clears both fields together, ending the mode that captureRequestBody started.
    public void clearRequestBody(Class<?> caller) {
        ProbeThreadState state = HttpClientProbe.getThreadState();
        if (state.existingHeader != null) {
            state.existingHeader = null;
            state.connectionEntry = null;
        }
    }

    // Creates the payload for a plain URL connection with method GET; completeRequest later sets
    // the real method from the connection. The hotspot script names the request when present, and
    // HttpClientNames.fromUrl is the fallback if it throws. With a tracking script the URL string
    // is cached in currentUrl, so beginConnection does not format it again.
    private void startRequestFromUrl(URL url, ProbeThreadState state) {
        if (this.recording) {
            if (state == null) {
                state = HttpClientProbe.getThreadState();
            }
            if (state.existingHeader == null) {
                String urlString = null;
                String requestName;
                if (hotspotScript != null) {
                    try {
                        urlString = url.toString();
                        if (trackingScript != null && this.tracking) {
                            state.currentUrl = urlString;
                        }
                        requestName = hotspotScript.getName(DefaultScriptContext.getInstance(), urlString);
                    }
                    catch (Throwable t) {
                        if (ProbeBase.isDebugUserScripts()) {
                            t.printStackTrace();
                        }
                        requestName = HttpClientNames.fromUrl(url);
                    }
                } else {
                    requestName = HttpClientNames.fromUrl(url);
                }
                // A null name means the request is not recorded. The URL is kept only when both
                // URLs and events are recorded; otherwise the payload carries no URL.
                if (requestName != null) {
                    if (recordUrls && this.eventRecording) {
                        if (urlString == null) {
                            urlString = url.toString();
                            if (trackingScript != null && this.tracking) {
                                state.currentUrl = urlString;
                            }
                        }
                    } else {
                        urlString = null;
                    }
                    RequestPayload payload = new RequestPayload(this.contextImpl, requestName, urlString, "GET");
                    state.currentRequest = payload;
                    state.threadManager.fillAsync(state.asyncSite, payload, 32768);
                }
            }
        }
    }

    // Picks the payload as beginConnection does: from the captured ConnectionEntry while
    // existingHeader is set, else from currentRequest, which is cleared before the failure is
    // recorded so it cannot be failed twice.
    private void failCurrentRequest(Throwable error, ProbeThreadState state) {
        if (this.recording) {
            if (state == null) {
                state = HttpClientProbe.getThreadState();
            }
            RequestPayload payload = null;
            if (state.existingHeader != null) {
                ConnectionEntry entry = state.connectionEntry;
                if (entry != null) {
                    payload = entry.request;
                }
            } else {
                payload = state.currentRequest;
            }
            if (payload != null) {
                state.currentRequest = null;
                this.failRequest(error, payload);
            }
        }
    }

    // Moves the thread's payload into pendingConnections, where the response hooks find it by
    // connection, and clears currentRequest so no other hook on this thread finishes it. Then, if
    // remote tracking can be updated, sets or adds the call-site header on the connection's
    // request headers.
    private void beginConnection(Object result, Class<?> caller, URL url, HttpURLConnection conn, ProbeThreadState state) {
        RequestPayload payload;
        if (this.recording) {
            if (state == null) {
                state = HttpClientProbe.getThreadState();
            }
            if (bodyTiming) {
                if (state.existingHeader != null) {
                    ConnectionEntry entry = state.connectionEntry;
                    if (entry != null) {
                        this.pendingConnections.put(result, entry);
                    }
                } else {
                    payload = state.currentRequest;
                    if (payload != null) {
                        state.currentRequest = null;
                        this.pendingConnections.put(result, new ConnectionEntry(payload, conn));
                    }
                }
            } else {
                payload = state.currentRequest;
                if (payload != null) {
                    state.currentRequest = null;
                    this.pendingConnections.put(conn, payload);
                }
            }
        }
        if (this.isRemoteTrackingUpdatePossible()) {
            if (state == null) {
                state = HttpClientProbe.getThreadState();
            }
            // A value captured by captureRequestBody is written back with set, replacing whatever
            // header is present.
            if (state.existingHeader != null) {
                String bodyText = state.existingHeader;
                // The empty marker means no header value was found on the connection
                if (bodyText != EMPTY_STRING) {
                    this.setRemoteHeader(conn, state, bodyText);
                }
            } else {
                // currentUrl cached by startRequestFromUrl is used and cleared here; when it is
                // missing the URL is formatted again.
                boolean track = true;
                if (trackingScript != null) {
                    String urlString = state.currentUrl;
                    if (urlString == null) {
                        urlString = url.toString();
                    } else {
                        state.currentUrl = null;
                    }
                    track = HttpClientProbe.shouldTrackUrl(urlString, trackingScript);
                }
                if (track) {
                    // The call site of an enclosing java.net.http request wins. Otherwise the
                    // header is added only if none is present, with the async site's id or a newly
                    // entered call site; an id of 0 adds nothing.
                    Object current = state.contextStack.peek();
                    if (current instanceof RequestContext) {
                        CallSite callSite = ((RequestContext)current).callSite;
                        if (callSite != null) {
                            this.setRemoteHeader(conn, state, callSite.getRemoteStringInAgent());
                        }
                    } else {
                        Object headers = state.getRequestHeaders(conn);
                        if (headers != null && this.findRemoteValue(state, headers) == null) {
                            int id = state.asyncSite != null ? state.asyncSite.getId() : state.threadManager.enterCallSite(caller.getName(), "New", true);
                            if (id != 0) {
                                if (state.addHeaderMethod == null) {
                                    state.addHeaderMethod = Reflection.method(headers.getClass(), "add", String.class, String.class);
                                }
                                state.addHeaderMethod.invoke(headers, this.remoteHeaderName, CallSite.getRemoteString(id));
                            }
                        }
                    }
                }
            }
        }
    }

    // The Method is looked up on the first headers class seen by this thread and then reused from
    // the thread state.
    private Object findRemoteValue(ProbeThreadState state, Object headers) {
        if (state.findValueMethod == null) {
            state.findValueMethod = Reflection.method(headers.getClass(), "findValue", String.class);
        }
        return state.findValueMethod.invoke(headers, this.remoteHeaderName);
    }

    // Uses set rather than add, so an existing value under the same header name is replaced.
    private void setRemoteHeader(HttpURLConnection conn, ProbeThreadState state, String value) {
        Object headers = state.getRequestHeaders(conn);
        if (headers != null) {
            if (state.setHeaderMethod == null) {
                state.setHeaderMethod = Reflection.method(headers.getClass(), "set", String.class, String.class);
            }
            state.setHeaderMethod.invoke(headers, this.remoteHeaderName, value);
        }
    }

    // Starts a payload for url on the calling thread; onConnectFailure fails it, and
    // onConnectSuccess hands it to pendingConnections.
    public void onOpenConnection(Class<?> caller, Object result, URL url) {
        this.startRequestFromUrl(url, (ProbeThreadState)null);
    }

    public void onConnectFailure(Throwable error, Class<?> caller, URL url, HttpURLConnection conn) {
        this.failCurrentRequest(error, (ProbeThreadState)null);
    }

    public void onConnectSuccess(Object result, Class<?> caller, URL url, HttpURLConnection conn) {
        this.beginConnection(result, caller, url, conn, null);
    }

    // Only without bodyTiming, where map values are RequestPayloads. A FileNotFoundException, or
    // an IOException whose message starts with "Server returned HTTP", is how HttpURLConnection
    // reports an error status, so the request is completed with that status instead of failed.
    // Example: if the code read is 404, getEventType gives 1 and an HTTP error is counted.
    public void onResponseFailure(Throwable error, Class<?> caller, HttpURLConnection connection) {
        if (this.recording && !bodyTiming) {
            RequestPayload payload = (RequestPayload)this.pendingConnections.remove(connection);
            if (payload != null) {
                if (error instanceof FileNotFoundException || error instanceof IOException && error.getMessage() != null && error.getMessage().startsWith("Server returned HTTP")) {
                    ProbeThreadState state = HttpClientProbe.getThreadState();
                    this.completeRequest(state, connection, payload);
                } else {
                    this.failRequest(error, payload);
                }
            }
        }
    }

    // Removing the entry first means a later response hook for the same connection finds nothing
    // and cannot complete it twice.
    public void onResponseComplete(Class<?> caller, HttpURLConnection connection) {
        if (this.recording && !bodyTiming) {
            ProbeThreadState state = HttpClientProbe.getThreadState();
            RequestPayload payload = (RequestPayload)this.pendingConnections.remove(connection);
            if (payload != null) {
                this.completeRequest(state, connection, payload);
            }
        }
    }

    // Remembers the connection for onEnterConnect and onLeaveConnect; clearConnection resets it.
    public void onConnectionSet(Class<?> caller, Object connection) {
        if (this.recording || this.tracking) {
            HttpClientProbe.getThreadState().connection = (HttpURLConnection)connection;
        }
    }

    public void clearConnection(Class<?> caller) {
        HttpClientProbe.getThreadState().connection = null;
    }

    // Only the outermost enter on this thread starts a payload. Example: enter 0→1 starts, a
    // nested enter 1→2 does nothing, leave 2→1 does nothing, leave 1→0 calls beginConnection. The
    // count only grows while recording or tracking, so the leave handlers ignore a count of zero.
    public void onEnterConnect(Class<?> caller, Object jaxInputStream, URL url) {
        if (this.recording || this.tracking) {
            ProbeThreadState state = HttpClientProbe.getThreadState();
            if (state.connectNesting++ == 0 && state.connection != null) {
                this.startRequestFromUrl(url, state);
            }
        }
    }

    // Fails the current request only when leaving the outermost level with a connection set.
    public void onLeaveConnectFailure(Throwable error, Class<?> caller, URL url) {
        ProbeThreadState state = HttpClientProbe.getThreadState();
        int nesting = state.connectNesting;
        if (nesting > 0) {
            state.connectNesting = nesting - 1;
            if (nesting == 1 && state.connection != null) {
                this.failCurrentRequest(error, (ProbeThreadState)null);
            }
        }
    }

    public void onLeaveConnect(Object jaxInputStream, Class<?> caller, URL url) {
        ProbeThreadState state = HttpClientProbe.getThreadState();
        int nesting = state.connectNesting;
        if (nesting > 0) {
            state.connectNesting = nesting - 1;
            if (nesting == 1) {
                HttpURLConnection conn = state.connection;
                if (conn != null) {
                    this.beginConnection(jaxInputStream, caller, url, conn, state);
                }
            }
        }
    }

    public void onBodyWritten(Class<?> caller, Object delegate, Object bodyObject) {
        this.recordBody(caller, bodyObject);
    }

    // Reads the request URI from bodyObject. When recording, a non-null name creates
    // currentRequest with the method from the reflection accessor, or "<unknown>". currentUrl is
    // set whenever a URI is found, also when only tracking with a script, for finishTrackedCall
    // and transformResult to consume.
    private void recordBody(Class<?> caller, Object bodyObject) {
        if (bodyObject != null) {
            boolean recording = this.recording;
            if (recording || this.tracking && trackingScript != null) {
                ProbeThreadState state = HttpClientProbe.getThreadState();
                Object body = state.getRequestUri(bodyObject);
                if (body != null) {
                    String bodyText = body.toString();
                    if (recording) {
                        String requestName = HttpClientNames.fromUrlString(bodyText, hotspotScript);
                        if (requestName != null) {
                            Object methodObject = ((ProbeReflectionAccessor)state.getAccessor(caller, false)).getRequestMethod(false, bodyObject);
                            state.currentRequest = new RequestPayload(this.contextImpl, requestName, recordUrls ? bodyText : null, methodObject == null ? "<unknown>" : methodObject.toString());
                        }
                    }
                    state.currentUrl = bodyText;
                }
            }
        }
    }

    // Drops the payload without recording a failure.
    public void recordFailure(Throwable error, Class<?> caller) {
        this.clearCurrentRequest();
    }

    private void clearCurrentRequest() {
        HttpClientProbe.getThreadState().currentRequest = null;
    }

    // Takes and clears the thread's payload and URL first, so no later call on this thread can
    // reuse them. The accessor got with false is tried first and an IllegalArgumentException
    // retries with the one got with true. Nothing runs for a null result, or when there is no
    // payload and no remote tracking update is possible.
    public void finishTrackedCall(Object result, Class<?> caller) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        ProbeThreadState state = HttpClientProbe.getThreadState();
        RequestPayload payload = state.currentRequest;
        String urlString = state.currentUrl;
        state.currentRequest = null;
        state.currentUrl = null;
        if (result != null && (payload != null || this.isRemoteTrackingUpdatePossible())) {
            try {
                ((ProbeReflectionAccessor)state.getAccessor(caller, false)).finishRequest(false, result, caller, payload, urlString);
            }
            catch (IllegalArgumentException e) {
                ((ProbeReflectionAccessor)state.getAccessor(caller, true)).finishRequest(true, result, caller, payload, urlString);
            }
        }
    }

    public void onRequestCreated(Class<?> caller, Object delegate, Object ignored) {
        this.recordBody(caller, ignored);
    }

    public void onRequestFailed(Class<?> caller) {
        this.clearCurrentRequest();
    }

    // Same hand-off as finishTrackedCall, but the accessor may return a replacement for result;
    // any throwable goes to ProbeHandler.handleThrowable and the original result is returned.
    public Object transformResult(Class<?> caller, Object result) {
        ProbeThreadState state = HttpClientProbe.getThreadState();
        RequestPayload payload = state.currentRequest;
        String urlString = state.currentUrl;
        state.currentRequest = null;
        state.currentUrl = null;
        if (result != null && (payload != null || this.isRemoteTrackingUpdatePossible())) {
            try {
                result = ((ProbeReflectionAccessor)state.getAccessor(caller, false)).wrapResult(result, caller, payload, urlString);
            }
            catch (Throwable t) {
                ProbeHandler.handleThrowable(t);
            }
        }
        return result;
    }

    // Runs where an OkHttp call starts. The payload on the call state gets async data; then the
    // call state's data slot, which may hold the URL string, is set to the call site: the async
    // site (left unchanged when its id is 0), an enclosing RequestContext's call site, or a new
    // site for callStart. It becomes null when the new id is 0 or the tracking script rejects the
    // URL.
    public void onAsyncPayloadStart(Class<?> caller, OkHttpCallState data) {
        RequestPayload payload = (RequestPayload)data.__ejt_getPayload();
        ProbeThreadState state = null;
        if (payload != null) {
            state = HttpClientProbe.getThreadState();
            state.threadManager.fillAsync(state.asyncSite, payload, 32768);
        }
        if (this.isRemoteTracking()) {
            if (state == null) {
                state = HttpClientProbe.getThreadState();
            }
            boolean track = true;
            if (trackingScript != null) {
                Object url = data.__ejt_getData();
                if (url instanceof String) {
                    track = HttpClientProbe.shouldTrackUrl((String)url, trackingScript);
                }
            }
            if (track) {
                AsyncSite site = state.asyncSite;
                if (site != null) {
                    if (site.getId() != 0) {
                        data.__ejt_setData(site);
                    }
                } else {
                    Object current = state.contextStack.peek();
                    if (current instanceof RequestContext) {
                        data.__ejt_setData(((RequestContext)current).callSite);
                    } else {
                        int id = state.threadManager.enterCallSite(caller.getName(), "callStart", true);
                        if (id != 0) {
                            data.__ejt_setData(new CallSite(id));
                        } else {
                            data.__ejt_setData(null);
                        }
                    }
                }
            } else {
                data.__ejt_setData(null);
            }
        }
    }

    // Completes the payload with whatever status was set on it earlier, for example by
    // onAsyncPayloadSet.
    public void onAsyncPayloadComplete(Class<?> caller, OkHttpCallState data) {
        RequestPayload payload = (RequestPayload)data.__ejt_getPayload();
        if (payload != null) {
            ZendeNoThreadManager.calculateAsyncTime(payload);
            this.recordRequestCompletion(payload);
            this.contextImpl.payloadFinished(payload);
        }
    }

    // Fails the payload left on the call state, if any.
    public void onAsyncPayloadError(Class<?> caller, OkHttpCallState data, Exception error) {
        RequestPayload payload = (RequestPayload)data.__ejt_getPayload();
        if (payload != null) {
            this.failRequest(error, payload);
        }
    }

    // Parks the call site for the next onCallSiteApply or appendCallSiteHeader on this thread,
    // each of which consumes it once.
    public void onCallSiteSet(Class<?> caller, OkHttpCallState data) {
        Object result = data.__ejt_getData();
        if (result instanceof CallSite) {
            HttpClientProbe.getThreadState().pendingCallSite = (CallSite)result;
        }
    }

    // With bodyTiming the response status is copied onto the payload, which stays on the call
    // state for onAsyncPayloadEnd. Otherwise the payload is detached from the call state and
    // becomes currentRequest, to be finished by onResponse or failed by onRequestError.
    public void onAsyncPayloadSet(Class<?> caller, OkHttpCallState data, Object result) {
        if (result != null) {
            RequestPayload payload = (RequestPayload)data.__ejt_getPayload();
            if (payload != null) {
                ProbeThreadState state = HttpClientProbe.getThreadState();
                if (bodyTiming) {
                    HttpClientProbe.recordResponseCodeAsync(result, payload, state);
                } else {
                    data.__ejt_setPayload(null);
                    state.currentRequest = payload;
                }
            }
        }
    }

    // A status that is not an Integer leaves the payload's code as it was.
    private static void recordResponseCodeAsync(Object result, RequestPayload payload, ProbeThreadState state) {
        Object value = state.getStatusCode(result);
        if (value instanceof Integer) {
            int responseCode = (Integer)value;
            payload.setStatusCode(responseCode);
        }
    }

    // Data that is not an OkHttpCallState is ignored.
    public void onAsyncPayloadEnd(Class<?> caller, Object data) {
        if (data instanceof OkHttpCallState) {
            this.onAsyncPayloadComplete(caller, (OkHttpCallState)data);
        }
    }

    // currentRequest is cleared before finishing, so a later onRequestError on this thread finds
    // nothing to fail.
    public void onResponse(Object response, Class<?> caller) {
        ProbeThreadState state = HttpClientProbe.getThreadState();
        RequestPayload payload = state.currentRequest;
        if (payload != null) {
            state.currentRequest = null;
            if (response != null) {
                HttpClientProbe.recordResponseCodeAsync(response, payload, state);
            }
            ZendeNoThreadManager.calculateAsyncTime(payload);
            this.recordRequestCompletion(payload);
            this.contextImpl.payloadFinished(payload);
        }
    }

    public void onRequestError(Throwable error, Class<?> caller) {
        ProbeThreadState state = HttpClientProbe.getThreadState();
        RequestPayload payload = state.currentRequest;
        if (payload != null) {
            state.currentRequest = null;
            this.failRequest(error, payload);
        }
    }

    // Consumes the pending call site and lets the accessor add the header to headersBuilder,
    // returning its result as the new builder; it uses the same false-then-true accessor retry as
    // finishTrackedCall. Without a pending site the builder is returned unchanged.
    public Object onCallSiteApply(Class<?> caller, Object delegate, Object headersBuilder, Class<?> headersClass) {
        if (headersBuilder != null && this.isRemoteTracking()) {
            ProbeThreadState state = HttpClientProbe.getThreadState();
            CallSite callSite = state.pendingCallSite;
            if (callSite != null) {
                state.pendingCallSite = null;
                try {
                    return ((ProbeReflectionAccessor)state.getAccessor(caller, false)).applyCallSite(false, headersBuilder, headersClass, this.remoteHeaderName, callSite);
                }
                catch (IllegalArgumentException e) {
                    return ((ProbeReflectionAccessor)state.getAccessor(caller, true)).applyCallSite(true, headersBuilder, headersClass, this.remoteHeaderName, callSite);
                }
            }
        }
        return headersBuilder;
    }

    // Header list variant: the header made by the accessor is appended to list, and a null header
    // adds nothing.
    public void appendCallSiteHeader(List list, Class<?> caller) {
        if (list != null && this.isRemoteTracking()) {
            Object header;
            ProbeThreadState state = HttpClientProbe.getThreadState();
            CallSite callSite = state.pendingCallSite;
            if (callSite != null) {
                state.pendingCallSite = null;
                try {
                    header = ((ProbeReflectionAccessor)state.getAccessor(caller, false)).applyCallSite(false, list, caller, this.remoteHeaderName, callSite);
                }
                catch (IllegalArgumentException e) {
                    header = ((ProbeReflectionAccessor)state.getAccessor(caller, true)).applyCallSite(true, list, caller, this.remoteHeaderName, callSite);
                }
                if (header != null) {
                    list.add(header);
                }
            }
        }
    }

    // Only Jersey connectors whose class name ends in ApacheConnector or HttpUrlConnector are
    // wrapped. An AsyncRunnable is returned as is so sites are not nested, and a null site from
    // createAsyncSite leaves the target unwrapped.
    public Object wrapApacheRunnable(Class<?> caller, Object delegate, Object target, Object requestConfig, Class<?> requestConfigTypeClass) {
        if (requestConfig != null && target != null) {
            boolean record = this.recording;
            boolean remoteTracking = this.isRemoteTracking();
            if (record || remoteTracking) {
                String className;
                if (target instanceof AsyncRunnable) {
                    return target;
                }
                if ((className = requestConfig.getClass().getName()).endsWith("ApacheConnector") || className.endsWith("HttpUrlConnector")) {
                    AsyncSite asyncSite = HttpClientProbe.getThreadState().threadManager.createAsyncSite(remoteTracking, record, 32768);
                    if (asyncSite != null) {
                        return new AsyncRunnable(asyncSite, (Runnable)target);
                    }
                }
            }
        }
        return target;
    }

    // Stores a new async site in the thread state for wrapAsyncRunnable to take; the connector
    // name check is the same as in wrapApacheRunnable.
    public void markAsyncSite(Class<?> caller, Object delegate, Object requestConfig) {
        if (requestConfig != null) {
            boolean record = this.recording;
            boolean remoteTracking = this.isRemoteTracking();
            if (record || remoteTracking) {
                String className = requestConfig.getClass().getName();
                if (className.endsWith("ApacheConnector") || className.endsWith("HttpUrlConnector")) {
                    ProbeThreadState state = HttpClientProbe.getThreadState();
                    state.asyncSite = state.threadManager.createAsyncSite(remoteTracking, record, 32768);
                }
            }
        }
    }

    // Takes the site stored by markAsyncSite once; the field is cleared before the null check, so
    // the site does not carry over to later requests on this thread even when target is null.
    public Object wrapAsyncRunnable(Object target, Class<?> executorClass, Class<?> futureClass) {
        ProbeThreadState state = HttpClientProbe.getThreadState();
        AsyncSite asyncSite = state.asyncSite;
        if (asyncSite != null) {
            state.asyncSite = null;
            if (target != null) {
                return new AsyncRunnable(asyncSite, (Runnable)target);
            }
        }
        return target;
    }

    // Exception exit: discards a site that wrapAsyncRunnable never took.
    public void clearAsyncSite(Throwable t, Class<?> executorClass) {
        HttpClientProbe.getThreadState().asyncSite = null;
    }

    public void onAsyncCallStartNoop(Class<?> caller, Object data) {
        boolean record = this.recording;
        boolean remoteTracking = this.isRemoteTracking();
        if (record || remoteTracking) {
            // Only makes sure the thread state exists
            HttpClientProbe.getThreadState();
        }
    }

    public void clearAsyncSiteOnExit(Class<?> caller) {
        HttpClientProbe.getThreadState().asyncSite = null;
    }

    // An AsyncCallable is not wrapped again; the wrapper puts the site into the executing thread's
    // state for the duration of call.
    public Callable wrapCallable(Class<?> caller, Callable callable) {
        if (callable != null) {
            boolean record = this.recording;
            boolean remoteTracking = this.isRemoteTracking();
            if (record || remoteTracking) {
                if (callable instanceof AsyncCallable) {
                    return callable;
                }
                AsyncSite asyncSite = HttpClientProbe.getThreadState().threadManager.createAsyncSite(remoteTracking, record, 32768);
                if (asyncSite != null) {
                    return new AsyncCallable(asyncSite, callable);
                }
            }
        }
        return callable;
    }

    // Wraps object through AsyncCallbacks with PAYLOAD_HANDLER, whose enter sets the running
    // thread's asyncSite and whose exit clears it.
    public Object wrapAsyncObject(Class<?> caller, Object object) {
        if (object != null) {
            boolean record = this.recording;
            boolean remoteTracking = this.isRemoteTracking();
            if (record || remoteTracking) {
                AsyncSite asyncSite = HttpClientProbe.getThreadState().threadManager.createAsyncSite(remoteTracking, record, 32768);
                if (asyncSite != null) {
                    return AsyncCallbacks.getInstance().wrap(object, PAYLOAD_HANDLER, asyncSite, null);
                }
            }
        }
        return object;
    }

    // Called by completionCallback on a result; nothing is recorded once recording has stopped.
    void finishAsyncRequest(RequestPayload payload) {
        if (this.recording) {
            ZendeNoThreadManager.calculateAsyncTime(payload);
            this.recordRequestCompletion(payload);
            this.contextImpl.payloadFinished(payload);
        }
    }

    // Example: a payload with status 503 and no exception gives type 1, counts an HTTP error and
    // emits an HTTP error event.
    void recordRequestCompletion(RequestPayload payload) {
        int type = payload.getEventType();
        this.updateCounters(payload, type);
        this.emitRequestEvent(payload, type);
    }

    // createEvent gets no thread manager; the URL becomes the description only if it was stored in
    // the payload.
    private void emitRequestEvent(RequestPayload payload, int type) {
        if (this.eventRecording) {
            ProbeEvent event = (ProbeEvent)this.contextImpl.createEvent((ProbeThreadManager)null, (PayloadInfo)payload, type, null);
            String requestUrl = payload.requestUrl;
            if (requestUrl != null) {
                event.setDescription(this.contextImpl, requestUrl);
            }
            event.additionalData(payload.toValues());
            this.contextImpl.addEvent(event);
        }
    }

    // Only completions add to durationSum, so the telemetry average covers completed requests
    // only; any type other than 0 or 1 counts as an exception.
    private void updateCounters(RequestPayload payload, int eventType) {
        if (eventType == 0) {
            this.durationSum.addAndGet((int)payload.getTime(4));
            this.completedCount.incrementAndGet();
        } else if (eventType == 1) {
            this.httpErrorCount.incrementAndGet();
        } else {
            this.exceptionCount.incrementAndGet();
        }
    }

    public String getRemoteHeaderName() {
        return this.remoteHeaderName;
    }

    // Forwards to both sub-probes before the base class; setContext and setRecorder below follow
    // the same order.
    @Override
    public ProbeBase tracking(boolean b, boolean[] startFlag, int searchStyle) {
        this.requestProbe.tracking(b, startFlag, searchStyle);
        this.responseProbe.tracking(b, startFlag, searchStyle);
        return super.tracking(b, startFlag, searchStyle);
    }

    @Override
    public void setContext(ProbeSetupContext context) {
        this.requestProbe.setContext(context);
        this.responseProbe.setContext(context);
        super.setContext(context);
    }

    @Override
    public void setRecorder(ProbeRecorder recorder) {
        this.requestProbe.setRecorder(recorder);
        this.responseProbe.setRecorder(recorder);
        super.setRecorder(recorder);
    }

    // Only HttpClientSettings update the static fields; any other settings type keeps the previous
    // values.
    @Override
    public void setConfiguration(ProbeSettings configuration, ProbeOptions options, boolean internal) {
        super.setConfiguration(configuration, options, internal);
        if (configuration instanceof HttpClientSettings) {
            HttpClientSettings settings = (HttpClientSettings)configuration;
            recordUrls = settings.isRecordUrls();
            hotspotScript = settings.getHotspotScript();
            trackingScript = settings.getTrackingScript();
            bodyTiming = ReflectionSettings.isEnabled(settings.getBodyTiming());
        }
    }

    // A script that throws counts as allowing tracking; its stack trace is printed only when
    // user-script debugging is on.
    static boolean shouldTrackUrl(String url, HttpClientTrackingScript script) {
        try {
            return script.shouldTrack(DefaultScriptContext.getInstance(), url);
        }
        catch (Throwable e) {
            if (ProbeBase.isDebugUserScripts()) {
                e.printStackTrace();
            }
            return true;
        }
    }

    public RequestProbe getRequestProbe() {
        return this.requestProbe;
    }

    public ResponseProbe getResponseProbe() {
        return this.responseProbe;
    }

    // Changes the flag for every instance and records the change as an agent config modification.
    public static void setBodyTiming(boolean bodyTiming) {
        HttpClientProbe.bodyTiming = bodyTiming;
        Agent.setConfigModification("probe.httpClient.bodyTiming", String.valueOf(bodyTiming));
    }

    static {
        // bodyTiming starts from the default until a configuration arrives.
        bodyTiming = ReflectionSettings.isEnabled(HttpClientSettings.DEFAULT_BODY_TIMING);
        PAYLOAD_HANDLER = new PayloadHandler(){

            // enter returns the thread state, which exit receives as its first argument and uses
            // to clear asyncSite on that same state.
            public Object enter(Object target, Object asyncSite, Object extra) {
                ProbeThreadState probeThreadState = HttpClientProbe.getThreadState();
                probeThreadState.asyncSite = (AsyncSite)asyncSite;
                return probeThreadState;
            }

            public void exit(Object state, Object asyncSite, Object payload, Object extra) {
                ((ProbeThreadState)state).asyncSite = null;
            }
        };
    }

    // Sets the site for the duration of the wrapped call and resets asyncSite to null in finally,
    // even on exception, so it does not apply to later work on the executing thread.
    private static class AsyncCallable<T>
    implements Callable<T> {
        private final AsyncSite site;
        private final Callable<T> callable;

        public AsyncCallable(AsyncSite site, Callable<T> callable) {
            this.site = site;
            this.callable = callable;
        }

        public T call() throws Exception {
            ProbeThreadState state = HttpClientProbe.getThreadState();
            state.asyncSite = this.site;
            try {
                return this.callable.call();
            }
            finally {
                state.asyncSite = null;
            }
        }
    }

    // The connection is held weakly so a pending entry does not keep it reachable; completeRequest
    // accepts the null that get() returns once it is gone.
    static class ConnectionEntry {
        private final RequestPayload request;
        private final WeakReference<HttpURLConnection> connectionRef;

        public ConnectionEntry(RequestPayload request, HttpURLConnection conn) {
            this.request = request;
            this.connectionRef = new WeakReference<HttpURLConnection>(conn);
        }
    }

    // Entry of the thread's context stack; startRequest pushes one per java.net.http call, or null
    // when no call site applies. setCallSite maps id 0 to no call site.
    public static class RequestContext {
        public BasePayloadInfo payload;
        public CallSite callSite;
        public boolean ownsCallSite;
        public void setCallSite(int siteId) {
            if (siteId == 0) {
                this.callSite = null;
            } else {
                this.callSite = new CallSite(siteId);
            }
        }
    }

    // Status, method and exception text are exported by toValues and decide the event type
    // reported for the request.
    protected static class RequestPayload
                                      extends BasePayloadInfo {
        public static final int STATUS_CANCELLED = -100;
        private final String requestUrl;
        private String requestMethod;
        /**
         * volatile, so a code set from a callback on one thread is seen by readers on other
         * threads, such as the cancel check in finishSendWithError.
         */
        private volatile int statusCode;
        private String exceptionText;

        public RequestPayload(ProbeSetupContext payloadContext, String requestName, String requestUrl, String requestMethod) {
            super(payloadContext, requestName);
            this.requestUrl = requestUrl;
            this.requestMethod = requestMethod;
        }

        @Override
        public int getType() {
            return -21;
        }

        public void setStatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return this.statusCode;
        }

        /**
         * A CompletionException is unwrapped one level so its cause is reported; if toString
         * throws, the class name is used, and a null throwable gives "<Unknown>".
         */
        public void setException(Throwable throwable) {
            if (throwable == null) {
                this.exceptionText = "<Unknown>";
            } else {
                if (throwable.getClass().getName().equals("java.util.concurrent.CompletionException")) {
                    throwable = throwable.getCause();
                }
                try {
                    this.exceptionText = throwable.toString();
                }
                catch (Throwable e) {
                    this.exceptionText = throwable.getClass().getName();
                }
            }
        }

        public Object[] toValues() {
            return new Object[]{this.statusCode, this.requestMethod, this.exceptionText};
        }

        /**
         * An exception wins over the status: a payload with exception text is type 2 whatever its
         * code. Otherwise codes of 400 and up are type 1. Example: 404 gives 1, 302 gives 0.
         */
        public int getEventType() {
            if (this.exceptionText != null) {
                return 2;
            }
            if (this.statusCode >= 400) {
                return 1;
            }
            return 0;
        }

        public void setRequestMethod(String method) {
            this.requestMethod = method;
        }
    }

}
