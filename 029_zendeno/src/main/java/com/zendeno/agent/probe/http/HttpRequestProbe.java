/*
 * Records outgoing HTTP client requests made through several client stacks: the internal
 * HttpURLConnection classes, the JDK HttpClient, OkHttp, and the async paths of Jersey, CXF and
 * RESTEasy. Each request becomes a RequestPayload that is later reported as completed, HTTP error
 * or exception, and the probe can also add a call-site header to outgoing requests for remote
 * tracking. Per-thread progress lives in a ProbeState thread-local that is shared with two
 * sub-probes and an optional fallback probe. Interceptor callbacks put a payload into that state
 * when a request starts, move it into pendingRequests under its connection or client, and consume
 * it when the request completes. Work handed to other threads carries an AsyncSite in wrapper
 * objects that set state.asyncSite while the task runs and clear it afterwards.
 */
package com.zendeno.agent.probe.http;

import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.ThreadSupportProvider;
import com.zendeno.agent.callee.InterceptedFunction;
import com.zendeno.agent.callee.InterceptedSupplier;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.AsyncSite;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.SiteRestorer;
import com.zendeno.agent.probe.support.ArgumentKind;
import com.zendeno.agent.probe.annotations.FlaggedMethod;
import com.zendeno.agent.probe.annotations.FlaggedMethods;
import com.zendeno.agent.probe.support.MethodDefinition;
import com.zendeno.agent.probe.support.ProbeDefinition;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.async.AsyncPayloadHolder;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.recording.ProbeBase;
import com.zendeno.agent.probe.recording.ProbeContext;
import com.zendeno.agent.probe.recording.ProbeLog;
import com.zendeno.agent.probe.recording.ProbeRecorder;
import com.zendeno.agent.probe.structures.ProbeDataType;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.probe.structures.TelemetryType;
import com.zendeno.agent.util.Callback;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.JavaVersion;
import com.zendeno.agent.util.LoaderContextType;
import com.zendeno.agent.util.collections.common.maps.CacheMapBuilder;
import com.zendeno.agent.util.reflect.ReflectionHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

@ProbeDefinition(methods = {@MethodDefinition(name = "okStreamAllocRelease", kind = ArgumentKind.OBJECT), @MethodDefinition(name = "okInit", kind = ArgumentKind.OBJECT, index = 0, onReturn = true), @MethodDefinition(name = "jaxSubmit", kind = ArgumentKind.CALLABLE, index = 0), @MethodDefinition(name = "jaxSupplyAsync", kind = ArgumentKind.OBJECT, index = 0), @MethodDefinition(name = "jaxThenCompose", kind = ArgumentKind.OBJECT, index = 0), @MethodDefinition(name = "sseSchedule", kind = ArgumentKind.RUNNABLE, index = 0), @MethodDefinition(name = "sseSubmit", kind = ArgumentKind.CALLABLE, index = 0), @MethodDefinition(name = "jerseyFlowableInvoker", kind = ArgumentKind.OBJECT, index = 0, onReturn = true)})
@FlaggedMethods(methods = @FlaggedMethod(name = "urlGetInputStream", flags = 1168231171328L))
public abstract class HttpRequestProbe extends AbstractProbe {
	// Internal class name of a callee that appears as an interception target in
	// getInterceptionMethods.
	public static final String JERSEY_FLOWABLE_ON_SUBSCRIBE = "com/zendeno/agent/callee/JerseyFlowableOnSubscribe";

	public static final String WS_CALL_SITE_HEADER = "x-ejt-ws-cs";

	public static final String PWS_HEADER = "x-ejt-pws";

	private static final String NO_HEADER = "";

	private static final String IBM_HTTPS_CLIENT_CLASS = "com/ibm/net/ssl/www2/protocol/https/c";

	public static final String HTTP_URL_CONNECTION_CLASS = "sun/net/www/protocol/http/HttpURLConnection";

	private static final String HTTP_CLIENT_CLASS = "sun.net.www.http.HttpClient";
	private static final String HTTPS_CLIENT_CLASS = "sun.net.www.protocol.https.HttpsClient";

	// Same value that is passed to priority() on both Jersey ClientRuntime interceptions.
	private static final int JERSEY_PRIORITY = 200;

	// Telemetry ids for the three counters. They match the ids passed to addCustomTelemetry in
	// defineTelemetry.
	protected static final String COMPLETED_KEY = "rc";
	protected static final String HTTP_ERRORS_KEY = "rh";
	protected static final String EXCEPTIONS_KEY = "re";

	// Event type indices in the same order as customTypeNames in getMetaData. getStatusClass
	// returns these values, and reportRequestFailure reports with type 2.
	public static final int TYPE_COMPLETED = 0;

	public static final int TYPE_HTTP_ERROR = 1;

	public static final int TYPE_EXCEPTION = 2;

	// Display labels. The same strings appear as literals in getMetaData and defineTelemetry.
	public static final String REQUESTS = "Requests";
	public static final String COMPLETED = "Completed";
	public static final String HTTP_ERRORS = "HTTP errors";
	public static final String EXCEPTIONS = "Exceptions";

	public static final String AVERAGE_DURATION = "Average Completed Request Duration";

	public static final String STATUS_CODE = "Status Code";

	public static final String METHOD = "Method";

	public static final String THROWABLE = "Throwable";

	public static final String HTTP_ERROR = "HTTP error";


	// Completion listener attached to JDK HttpClient response handlers by traceRequest through
	// UrlExtractor.wrapHandler. It records successes with their status code and reports failures.
	private final Callback<RequestPayload> completionListener;
	// One ProbeState per thread. The same ThreadLocal instance goes to both sub-probes and the
	// fallback probe, so they all read and write the same per-thread payload and call-site state.
	private static final ThreadLocal<ProbeState> threadState = ThreadSupportProvider.getSupport().createThreadLocal(ProbeState::new);
	private final String agentKey;
	// Weak-keyed map from a connection or client object to its in-flight payload. In
	// connection-map mode the value is a ConnectionEntry, otherwise a RequestPayload. Weak keys
	// let entries for discarded connections drop out without an explicit remove.
	private final Map<Object, Object> pendingRequests;
	private final ApacheHttpProbe urlProbe;
	private final ApacheHttpClientProbe clientProbe;
	private final AbstractProbe fallbackProbe;

	// The sub-probes are built after pendingRequests and completionListener exist, because they
	// receive the map and this instance.
	protected HttpRequestProbe(boolean enabled, String key) {
		super(enabled);
		this.agentKey = key;

		this.completionListener = new Callback<RequestPayload>() {
			@Override
			public void onResult(HttpRequestProbe.RequestPayload payload, int statusCode) {
				// Successes are recorded only while recording. The error path below always calls
				// reportRequestFailure, which checks eventRecording itself.
				if (recording) {
					payload.setStatusCode(statusCode);
					recordRequestEvent(null, payload);
				}
			}

			@Override
			public void onError(HttpRequestProbe.RequestPayload payload, Throwable error) {
				reportRequestFailure(null, error, payload);

				// The -100 status is set after the failure is reported. onSendFailure checks for
				// this value and skips the payload, so a failure already reported here is not
				// reported a second time.
				payload.setStatusCode(-100);
			}
		};
		this.pendingRequests = new CacheMapBuilder().initialCapacity(16).weakKeys().makeMap();

		// Both sub-probes share threadState and pendingRequests with this probe, so a payload
		// started by one path can be finished by another.
		this.urlProbe = new ApacheHttpProbe(enabled, key, threadState, this.pendingRequests, this);
		this.clientProbe = new ApacheHttpClientProbe(enabled, key, threadState, this.pendingRequests, this);

		AbstractProbe probe = null;
		// The fallback probe is loaded by reflection only when the probe is enabled and the
		// runtime is Java 8 or later. Any failure during lookup or construction goes to
		// ProbeHandler and leaves probe null.
		if (enabled && JavaVersion.javaMajorVersion >= 8) {
			try {
				Class<?> cls = Class.forName("com.zendeno.agent.probe.a.b.s");
				probe = (AbstractProbe) cls.getConstructor(new Class[]{boolean.class, String.class, ThreadLocal.class, HttpRequestProbe.class}).newInstance(new Object[]{Boolean.valueOf(true), key, threadState, this});
			} catch (Throwable t) {
				ProbeHandler.handleThrowable(t);
			}
		}
		// An EmptyProbe replaces a missing fallback, so fallbackProbe is never null and the
		// forwarding methods below need no null checks.
		if (probe == null) {
			probe = new AbstractProbe.EmptyProbe(true);
		}
		this.fallbackProbe = probe;
	}

	public abstract boolean isUrlTrackingEnabled();

	public abstract boolean isUrlProbeEnabled();

	// Decides whether a URI takes part in remote tracking. traceRequest and startUrlRequest pass
	// repeated as false, while registerConnection passes true.
	public abstract boolean isTrackedUri(ProbeState state, boolean repeated, String uri);

	public abstract String resolveRequestName(ProbeState state, boolean repeated, String uri);

	public abstract String resolveUrlName(ProbeState state, boolean repeated, String urlString, URL url);

	public abstract String resolveUriStringName(ProbeState state, boolean repeated, String uriString, URI uri);

	public abstract String resolveUriName(ProbeState state, boolean repeated, URI uri);

	public abstract boolean usesConnectionMap();

	public abstract boolean isFullUrlReported();

	public abstract HttpRequestProbe.RequestPayload createRequest(String group, String name, String url, String method);

	public abstract HttpRequestProbe.RequestPayload createSimpleRequest(String name, String url, String method);

	// Called first by reportRequestFailure, whether or not eventRecording is on.
	protected abstract void finishRequest(HttpRequestProbe.RequestPayload payload);

	protected abstract void reportRequest(ProbeThreadManager manager, HttpRequestProbe.RequestPayload payload, int type);

	// Success path. It is reached from the completion listener, finishConnectionRequest and the
	// async completion callbacks.
	protected abstract void recordRequestEvent(ProbeThreadManager manager, HttpRequestProbe.RequestPayload payload);

	@Override
	public ProbeMetaData getMetaData() {
		ProbeMetaData data = ProbeMetaData.create("HTTP Requests").payload(true).events(true).telemetry(true).controlObjectView(false);
		data.customTypeNames(new String[]{"Completed", "HTTP error", "Exception"});
		data.addAdditionalData("Status Code", ProbeDataType.INT);
		data.addAdditionalData("Method", ProbeDataType.INTERNED_STRING);
		data.addAdditionalData("Throwable", ProbeDataType.STRING, true);
		defineTelemetry(data);
		data.deferredOperations(true);
		data.async(true);
		return data;
	}

	// Declares a Requests group with three plain counters keyed rc, rh and re, then a separate
	// group holding the average duration in microseconds under key at.
	protected void defineTelemetry(ProbeMetaData data) {
		data.startTelemetryGroup("Requests", true, false);

		data.addCustomTelemetry("Completed", TelemetryType.PLAIN, 0, "rc", true);
		data.addCustomTelemetry("HTTP errors", TelemetryType.PLAIN, 0, "rh", true);
		data.addCustomTelemetry("Exceptions", TelemetryType.PLAIN, 0, "re", true);

		data.startTelemetryGroup("Average Completed Request Duration");
		data.addCustomTelemetry("Average Completed Request Duration", TelemetryType.MICROSECONDS, 0, "at", true);
	}

	@Override
	public InterceptionDefinition[] getInterceptionMethods() {
		// Treated as JDK 8 only when the runtime is before Java 9 and has no HttpClient backport.
		boolean isJdk8 = !JavaVersion.isJava9OrLater() && !JavaVersion.hasHttpClientBackport();
		String urlNewMethod = "urlNew";
		// Index arrays follow the intercepted signatures. HttpClient.New(URL, Proxy, int, boolean,
		// HttpURLConnection) exposes {0, 4}, that is the URL and the connection, and the HTTPS
		// variant exposes {1, 6}. On JDK 8 only the URL index {0} or {1} is kept, and urlNewPrev
		// is the callback.
		int[] urlNewParams = {0, 4};
		int[] httpsNewParams = {1, 6};
		if (isJdk8) {
			urlNewMethod = "urlNewPrev";
			urlNewParams = new int[]{0};
			httpsNewParams = new int[]{1};
		}
		// Both MultiExchange constructors, with and without an AccessControlContext parameter, go
		// to javaMultiExchangeInit. Redirect and authentication copies of a request go to
		// javaNewRequest with the source request as exit parameter.
		InterceptionDefinition[] methods = {new InterceptionDefinition("jdk.internal.net.http.MultiExchange", "<init>", "(Ljava/net/http/HttpRequest;Ljdk/internal/net/http/HttpRequestImpl;Ljdk/internal/net/http/HttpClientImpl;Ljava/net/http/HttpResponse$BodyHandler;Ljava/net/http/HttpResponse$PushPromiseHandler;Ljava/security/AccessControlContext;)V", 14336L)


				.callback("javaMultiExchangeInit").entryParameters(new int[]{0, 1}), new InterceptionDefinition("jdk.internal.net.http.MultiExchange", "<init>", "(Ljava/net/http/HttpRequest;Ljdk/internal/net/http/HttpRequestImpl;Ljdk/internal/net/http/HttpClientImpl;Ljava/net/http/HttpResponse$BodyHandler;Ljava/net/http/HttpResponse$PushPromiseHandler;)V", 14336L)


				.callback("javaMultiExchangeInit").entryParameters(new int[]{0, 1}), new InterceptionDefinition("jdk/internal/net/http/HttpRequestImpl", "newInstanceForRedirection", "(Ljava/net/URI;Ljava/lang/String;Ljdk/internal/net/http/HttpRequestImpl;)Ljdk/internal/net/http/HttpRequestImpl;", 5120L)


				.callback("javaNewRequest").exitParameters(new int[]{2}), new InterceptionDefinition("jdk/internal/net/http/HttpRequestImpl", "newInstanceForRedirection", "(Ljava/net/URI;Ljava/lang/String;Ljdk/internal/net/http/HttpRequestImpl;Z)Ljdk/internal/net/http/HttpRequestImpl;", 5120L)


				.callback("javaNewRequest").exitParameters(new int[]{2}), new InterceptionDefinition("jdk/internal/net/http/HttpRequestImpl", "newInstanceForAuthentication", "(Ljdk/internal/net/http/HttpRequestImpl;)Ljdk/internal/net/http/HttpRequestImpl;", 5120L)


				.callback("javaNewRequest").exitParameters(new int[]{0}), new InterceptionDefinition("sun.net.www.http.HttpClient", "New", "(Ljava/net/URL;Ljava/net/Proxy;IZLsun/net/www/protocol/http/HttpURLConnection;)Lsun/net/www/http/HttpClient;", 77443629056L)



				.callback(urlNewMethod).entryParameters(new int[]{0}).exitParameters(urlNewParams), new InterceptionDefinition("sun.net.www.protocol.https.HttpsClient", "New", "(Ljavax/net/ssl/SSLSocketFactory;Ljava/net/URL;Ljavax/net/ssl/HostnameVerifier;Ljava/net/Proxy;ZILsun/net/www/protocol/http/HttpURLConnection;)Lsun/net/www/http/HttpClient;", 77443629056L)




				.callback(urlNewMethod).entryParameters(new int[]{1}).exitParameters(httpsNewParams), new InterceptionDefinition("com/ibm/net/ssl/www2/protocol/https/c", "a", "(Ljavax/net/ssl/SSLSocketFactory;Ljava/net/URL;Ljavax/net/ssl/HostnameVerifier;Ljava/net/Proxy;ZILsun/net/www/protocol/http/HttpURLConnection;)Lsun/net/www/http/HttpClient;", 77443629056L)




				.callback(urlNewMethod).entryParameters(new int[]{1}).exitParameters(httpsNewParams), new InterceptionDefinition("org.glassfish.jersey.client.ClientRuntime", "createRunnableForAsyncProcessing", "(Lorg/glassfish/jersey/client/ClientRequest;Lorg/glassfish/jersey/client/ResponseCallback;)Ljava/lang/Runnable;", 268443648L)



				.callback("jerseyAsync").instanceFields(new String[]{"connector"}).priority(200), new InterceptionDefinition("org.glassfish.jersey.client.ClientRuntime", "submit", "(Ljava/util/concurrent/ExecutorService;Ljava/lang/Runnable;)Ljava/util/concurrent/Future;", 14336L)


				.callback("jerseyAsyncSubmit").instanceFields(new String[]{"connector"}).entryParameters(new int[]{1}).replaceParameter(1).priority(200)};


		// Older client-creation entry points are added on JDK 8 or when the recorder runs in
		// legacy URL mode. All of them route to urlNewPrev or urlNewPrevOuter.
		if (isJdk8 || ProbeBase.isLegacyUrlMode()) {
			String delegateClass;
			// The HTTPS delegate connection class depends on the JDK vendor. The same four method
			// signatures are then hooked on it as on HttpURLConnection.
			if (JavaVersion.isIbm()) {
				delegateClass = "com/ibm/net/ssl/www2/protocol/https/d";
			} else {
				delegateClass = "sun.net.www.protocol.https.AbstractDelegateHttpsURLConnection";
			}
			InterceptionDefinition[] jdk7Methods = {new InterceptionDefinition("sun.net.www.http.HttpClient", "New", "(Ljava/net/URL;Ljava/net/Proxy;IZ)Lsun/net/www/http/HttpClient;", 77443629056L)



				.callback("urlNewPrev").entryParameters(new int[]{0}).exitParameters(new int[]{0}), new InterceptionDefinition("sun.net.www.protocol.https.HttpsClient", "New", "(Ljavax/net/ssl/SSLSocketFactory;Ljava/net/URL;Ljavax/net/ssl/HostnameVerifier;Ljava/net/Proxy;ZI)Lsun/net/www/http/HttpClient;", 77443629056L)





				.callback("urlNewPrev").entryParameters(new int[]{1}).exitParameters(new int[]{1}), new InterceptionDefinition("com/ibm/net/ssl/www2/protocol/https/c", "a", "(Ljavax/net/ssl/SSLSocketFactory;Ljava/net/URL;Ljavax/net/ssl/HostnameVerifier;Ljava/net/Proxy;ZI)Lsun/net/www/http/HttpClient;", 77443629056L)





				.callback("urlNewPrev").entryParameters(new int[]{1}).exitParameters(new int[]{1}), new InterceptionDefinition("sun/net/www/protocol/http/HttpURLConnection", "getNewHttpClient", "(Ljava/net/URL;Ljava/net/Proxy;I)Lsun/net/www/http/HttpClient;", 34359763200L)

				.callback("urlNewPrevOuter"), new InterceptionDefinition("sun/net/www/protocol/http/HttpURLConnection", "getNewHttpClient", "(Ljava/net/URL;Ljava/net/Proxy;IZ)Lsun/net/www/http/HttpClient;", 34359763200L)

				.callback("urlNewPrevOuter"), new InterceptionDefinition("sun/net/www/protocol/http/HttpURLConnection", "setNewClient", "(Ljava/net/URL;Z)V", 34359763200L)

				.callback("urlNewPrevOuter"), new InterceptionDefinition("sun/net/www/protocol/http/HttpURLConnection", "proxiedConnect", "(Ljava/net/URL;Ljava/lang/String;IZ)V", 34359763200L)

				.callback("urlNewPrevOuter"), new InterceptionDefinition(delegateClass, "getNewHttpClient", "(Ljava/net/URL;Ljava/net/Proxy;I)Lsun/net/www/http/HttpClient;", 34359763200L)

				.callback("urlNewPrevOuter"), new InterceptionDefinition(delegateClass, "getNewHttpClient", "(Ljava/net/URL;Ljava/net/Proxy;IZ)Lsun/net/www/http/HttpClient;", 34359763200L)

				.callback("urlNewPrevOuter"), new InterceptionDefinition(delegateClass, "setNewClient", "(Ljava/net/URL;Z)V", 34359763200L)

				.callback("urlNewPrevOuter"), new InterceptionDefinition(delegateClass, "proxiedConnect", "(Ljava/net/URL;Ljava/lang/String;IZ)V", 34359763200L)

				.callback("urlNewPrevOuter")};


			methods = combine(methods, jdk7Methods);
		}
		// The redirect hook differs by version. JDK 8 uses followRedirect()Z, and later versions
		// use followRedirect0(String, int, URL)Z.
		String followRedirectMethod = "followRedirect0";
		String followRedirectSignature = "(Ljava/lang/String;ILjava/net/URL;)Z";
		if (isJdk8) {
			followRedirectMethod = "followRedirect";
			followRedirectSignature = "()Z";
		}
		// Hooks shared by all versions: OkHttp calls in both package layouts, OkHttp event
		// listener callbacks, HTTP/1 and HTTP/2 header writers, JDK HttpClient send and sendAsync,
		// keep-alive cache and closeServer completion, redirect and disconnect, the RESTEasy SSE
		// scheduler, the Jersey flowable callee, and the CXF rx2 and rx3 invokers.
		InterceptionDefinition[] commonMethods = {new InterceptionDefinition("okhttp3/RealCall", "newRealCall", "(Lokhttp3/OkHttpClient;Lokhttp3/Request;Z)Lokhttp3/RealCall;", 137438953472L)



				.callback("okNewCall").entryParameters(new int[]{1}).loaderContext(LoaderContextType.OKHTTP), new InterceptionDefinition("okhttp3/RealCall", "getResponseWithInterceptorChain", "()Lokhttp3/Response;", 206158431232L)


				.callback("okGetResponse").loaderContext(LoaderContextType.OKHTTP), new InterceptionDefinition("okhttp3/RealCall$Companion", "newRealCall", "(Lokhttp3/OkHttpClient;Lokhttp3/Request;Z)Lokhttp3/RealCall;", 137438953472L)



				.callback("okNewCall").entryParameters(new int[]{1}).loaderContext(LoaderContextType.OKHTTP), new InterceptionDefinition("okhttp3/internal/connection/RealCall", "<init>", "(Lokhttp3/OkHttpClient;Lokhttp3/Request;Z)V", 16384L)


				.callback("okInitCall").entryParameters(new int[]{1}).loaderContext(LoaderContextType.OKHTTP), new InterceptionDefinition("okhttp3/internal/connection/RealCall", "getResponseWithInterceptorChain$okhttp", "()Lokhttp3/Response;", 206158431232L)




				.callback("okGetResponse").loaderContext(LoaderContextType.OKHTTP), new InterceptionDefinition("com/jprofiler/agent/callee/OkHttp3EventListener", "callStart", "(Lokhttp3/Call;)V", 38654711808L)

				.callback("okCallStart"), new InterceptionDefinition("com/jprofiler/agent/callee/OkHttp3EventListener", "responseHeadersEnd", "(Lokhttp3/Call;Lokhttp3/Response;)V", 34359744512L)


				.callback("okCallResponse").entryParameters(new int[]{1}).loaderContext(LoaderContextType.OKHTTP), new InterceptionDefinition("com/jprofiler/agent/callee/OkHttp3EventListener", "callEnd", "(Lokhttp3/Call;)V", 34359744512L)

				.callback("okCallEnd"), new InterceptionDefinition("com/jprofiler/agent/callee/OkHttp3EventListener", "callFailed", "(Lokhttp3/Call;Ljava/io/IOException;)V", 34359744512L)


				.callback("okCallFailed").entryParameters(new int[]{1}), new InterceptionDefinition("com/jprofiler/agent/callee/OkHttp3EventListener", "requestHeadersStart", "(Lokhttp3/Call;)V", 34359744512L)

				.callback("okHeaderStart"), new InterceptionDefinition("okhttp3.internal.http1.Http1Codec", "writeRequest", "(Lokhttp3/Headers;Ljava/lang/String;)V", 6144L)


				.callback("okWriteHeaders").entryParameters(new int[]{0}).replaceParameter(0).loaderContext(LoaderContextType.OKHTTP), new InterceptionDefinition("okhttp3.internal.http2.Http2Codec", "http2HeadersList", "(Lokhttp3/Request;)Ljava/util/List;", 137438958592L)


				.callback("okHttp2Headers").loaderContext(LoaderContextType.OKHTTP), new InterceptionDefinition("okhttp3.internal.http1.Http1ExchangeCodec", "writeRequest", "(Lokhttp3/Headers;Ljava/lang/String;)V", 6144L)


				.callback("okWriteHeaders").entryParameters(new int[]{0}).replaceParameter(0).loaderContext(LoaderContextType.OKHTTP), new InterceptionDefinition("okhttp3.internal.http2.Http2ExchangeCodec", "http2HeadersList", "(Lokhttp3/Request;)Ljava/util/List;", 137438958592L)


				.callback("okHttp2Headers").loaderContext(LoaderContextType.OKHTTP), new InterceptionDefinition("okhttp3.internal.http2.Http2ExchangeCodec$Companion", "http2HeadersList", "(Lokhttp3/Request;)Ljava/util/List;", 137438958592L)


				.callback("okHttp2Headers").loaderContext(LoaderContextType.OKHTTP), new InterceptionDefinition("jdk.internal.net.http.HttpClientImpl", "sendAsync", "(Ljava/net/http/HttpRequest;Ljava/net/http/HttpResponse$BodyHandler;Ljava/net/http/HttpResponse$PushPromiseHandler;Ljava/util/concurrent/Executor;)Ljava/util/concurrent/CompletableFuture;", 4563410944L)



				.callback("javaSendAsync").entryParameters(new int[]{0, 1}).replaceParameter(1), new InterceptionDefinition("jdk.internal.net.http.HttpClientImpl", "send", "(Ljava/net/http/HttpRequest;Ljava/net/http/HttpResponse$BodyHandler;)Ljava/net/http/HttpResponse;", 73014452480L)


				.callback("javaSend").entryParameters(new int[]{0, 1}).replaceParameter(1), new InterceptionDefinition("sun.net.www.protocol.https.HttpsClient", "putInKeepAliveCache", "()V", 34359752704L)

				.callback("urlFinished"), new InterceptionDefinition("com/ibm/net/ssl/www2/protocol/https/c", "putInKeepAliveCache", "()V", 34359752704L)

				.callback("urlFinished"), new InterceptionDefinition("sun.net.www.http.HttpClient", "putInKeepAliveCache", "()V", 34359752704L)

				.callback("urlFinished"), new InterceptionDefinition("sun.net.www.http.HttpClient", "closeServer", "()V", 34359752704L)

				.callback("urlFinished"), new InterceptionDefinition("sun/net/www/protocol/http/HttpURLConnection", followRedirectMethod, followRedirectSignature, 34359755008L)

				.callback("urlRedirect"), new InterceptionDefinition("sun/net/www/protocol/http/HttpURLConnection", "disconnect", "()V", 34359755008L)

				.callback("urlDisconnect"), new InterceptionDefinition("org.jboss.resteasy.plugins.providers.sse.client.SseEventSourceScheduler", "schedule", "(Ljava/lang/Runnable;JLjava/util/concurrent/TimeUnit;)V", 14336L)



				.callback("restEasySse").entryParameters(new int[]{0}).replaceParameter(0), new InterceptionDefinition(JERSEY_FLOWABLE_ON_SUBSCRIBE, "subscribe", "(Lio/reactivex/FlowableEmitter;)V", 34359762944L)

				.callback("jerseyFlowableOnSubscribe"), new InterceptionDefinition("org.apache.cxf.jaxrs.rx2.client.FlowableRxInvokerImpl", "create", "(Ljava/util/function/Supplier;)Lio/reactivex/Flowable;", 14336L)


				.callback("cfxFlowableCreate").entryParameters(new int[]{0}).replaceParameter(0), new InterceptionDefinition("org.apache.cxf.jaxrs.rx2.client.ObservableRxInvokerImpl", "create", "(Ljava/util/function/Supplier;)Lio/reactivex/Observable;", 14336L)


				.callback("cfxFlowableCreate").entryParameters(new int[]{0}).replaceParameter(0), new InterceptionDefinition("org.apache.cxf.jaxrs.rx3.client.FlowableRxInvokerImpl", "create", "(Ljava/util/function/Supplier;)Lio/reactivex/rxjava3/core/Flowable;", 14336L)


				.callback("cfxFlowableCreate").entryParameters(new int[]{0}).replaceParameter(0), new InterceptionDefinition("org.apache.cxf.jaxrs.rx3.client.ObservableRxInvokerImpl", "create", "(Ljava/util/function/Supplier;)Lio/reactivex/rxjava3/core/Observable;", 14336L)


				.callback("cfxFlowableCreate").entryParameters(new int[]{0}).replaceParameter(0)};

		return combine(commonMethods, methods);
	}

	// Each call returns the calling thread's own ProbeState. Values stored from one thread are not
	// visible in another thread's state.
	public static ProbeState getThreadState() {
		return threadState.get();
	}

	@Override
	public void setRecording(boolean recording, boolean tracking, boolean events) {
		this.urlProbe.setRecording(recording, tracking, events);
		this.clientProbe.setRecording(recording, tracking, events);
		this.fallbackProbe.setRecording(recording, tracking, events);

		super.setRecording(recording, tracking, events);
	}


	// Writes the call site of the RequestContext on top of this thread's context stack into the
	// headers under agentKey. It does nothing when the top entry is null or not a RequestContext,
	// for example when traceRequest pushed a null context because the URI was not tracked.
	public void propagateRemoteKey(Object target, Object headers) {
		if (target != null && isRemoteTracking()) {
			Object ctxObj = getThreadState().contextStack.peek();
			if (ctxObj instanceof RequestContext) {
				RequestContext context = (RequestContext) ctxObj;
				if (context.callSite != null) {
					String remoteStringInAgent = context.callSite.getRemoteStringInAgent();
					HttpHeaderAccessor.instance.setHeader(headers, this.agentKey, remoteStringInAgent);
				}
			}
		}
	}

	// While traceSend's request is in progress on this thread, blockingSend is set and sendAsync
	// is not traced a second time. In that case the result passes through unchanged.
	public Object traceSendAsync(Class callerClass, Object target, Object result) {
		ProbeState state = getThreadState();
		if (!state.blockingSend) {
			return traceRequest(callerClass, "sendAsync", target, result, state);
		}
		return result;
	}

	// Pops the context that traceRequest pushed. It then chains a whenComplete that reports only
	// errors, because successes reach the completion listener through the wrapped handler. The
	// payload is captured in the lambda before state.payload is cleared.
	public Object traceCompletionStage(Object stage) {
		ProbeState state = getThreadState();
		if (!state.blockingSend) {
			state.contextStack.pop();
			if (this.recording) {
				RequestPayload payload = state.payload;
				if (payload != null) {
					stage = ((CompletionStage) stage).whenComplete((BiConsumer<Object, Throwable>) (result, error) -> {
						try {
							if (error != null) {
								reportRequestFailure(null, error, payload);
							}
						} catch (Throwable t) {
							ProbeLog.logThrowable(t);
						}
					}).toCompletableFuture();
				}
			}
			state.payload = null;
		}
		return stage;
	}

	// Same pop and clear as traceCompletionStage, for paths that get no stage to wrap. Skipped
	// during a blocking send, whose cleanup belongs to resetSendState or onSendFailure.
	public void resetRequestState() {
		ProbeState state = getThreadState();
		if (!state.blockingSend) {
			state.contextStack.pop();
			state.payload = null;
		}
	}

	// blockingSend is set before tracing so that nested sendAsync callbacks skip their own
	// tracing. resetSendState or onSendFailure must follow on the same thread to clear the flag
	// and pop the pushed context.
	public Object traceSend(Class callerClass, Object target, Object result) {
		ProbeState state = getThreadState();
		state.blockingSend = true;
		return traceRequest(callerClass, "send", target, result, state);
	}

	public void resetSendState() {
		ProbeState state = getThreadState();
		state.blockingSend = false;
		state.contextStack.pop();
		state.payload = null;
	}

	// A payload whose status is -100 was already reported by completionListener.onError, so it is
	// skipped here. For example, an error from the handler sets -100 and the exception thrown out
	// of send then only clears the state.
	public void onSendFailure(Throwable error) {
		ProbeState state = getThreadState();
		state.blockingSend = false;
		state.contextStack.pop();
		if (this.recording) {
			RequestPayload payload = state.payload;
			if (payload != null && payload.getStatusCode() != -100) {
				reportRequestFailure(state.threadManager, error, payload);
			}
		}
		state.payload = null;
	}

	// Runs in two phases. First, when remote tracking can update, it builds a RequestContext with
	// a call site for tracked URIs. Then, when recording, it creates a payload and wraps the
	// response handler. The context, possibly null, is pushed in finally, so every call leaves
	// exactly one entry for the matching pop, even on early returns.
	private Object traceRequest(Class callerClass, String methodName, Object target, Object result, ProbeState state) {
		URI uri;
		RequestContext context = null;
		try {
			AsyncSite site = state.asyncSite;
			uri = null;
			if (isRemoteTrackingUpdatePossible()) {
				boolean owns = true;
				// The URI is extracted early only when URL tracking needs it, and it is reused
				// below so it is not extracted twice.
				if (isUrlTrackingEnabled()) {
					uri = UrlExtractor.getUri(target);
					if (uri != null) {
						owns = isTrackedUri(state, false, uri.toString());
					}
				}
				if (owns) {
					context = new RequestContext();
					// An async site from a thread hand-off takes precedence, but only one with a
					// non-zero id is adopted. With no async site, a parent RequestContext's call
					// site is reused; otherwise a new call site is entered and copied by
					// setCallSite.
					if (site != null) {
						if (site.getId() != 0L) {
							context.callSite = site;
							context.ownsSite = true;
						}
					} else {
						Object ctxObj = state.contextStack.peek();
						if (ctxObj instanceof RequestContext) {
							RequestContext parent = (RequestContext) ctxObj;
							CallSite parentSite = parent.callSite;
							if (parentSite != null) {
								context.callSite = parentSite;
								context.ownsSite = true;
							} else {
								context.setCallSite(state.threadManager.enterCallSite(callerClass.getName(), methodName, true));
							}
						} else {
							context.setCallSite(state.threadManager.enterCallSite(callerClass.getName(), methodName, true));
						}
					}
				}
			}
			// Without recording, only the context is pushed and the handler is left unwrapped.
			if (!this.recording) {
				return result;
			}

			if (uri == null) {
				uri = UrlExtractor.getUri(target);
			}
			if (uri == null) {
				return result;
			}
			String name = resolveUriName(state, true, uri);

			if (name == null) {
				return result;
			}
			// The full URI string goes into the payload only when isFullUrlReported is true.
			// Otherwise the URL is null and only the resolved name identifies the request.
			RequestPayload payload = createSimpleRequest(name, isFullUrlReported() ? uri.toString() : null, UrlExtractor.getMethod(target));


			// The payload is linked to the thread's async site, if any, before it is stored and
			// handed to the wrapped handler.
			state.threadManager.fillAsync(site, payload, 32768);
			state.payload = payload;

			return UrlExtractor.wrapHandler(result, this.completionListener, payload, usesConnectionMap());
		} finally {

			state.contextStack.push(context);
		}
	}

	// finishRequest always runs. Async time, error text and the exception event (type 2) are added
	// only while eventRecording is on.
	void reportRequestFailure(ProbeThreadManager manager, Throwable error, RequestPayload payload) {
		finishRequest(payload);
		if (this.eventRecording) {
			ZendeNoThreadManager.calculateAsyncTime(payload);
			payload.setError(error);
			reportRequest(manager, payload, 2);
		}
	}

	// Copies the first value of the agentKey header from headersObj onto target. A missing map, an
	// empty list or a null first value leaves target unchanged.
	public void applyRemoteKey(Object target, Object headersObj) {
		if (isRemoteTracking()) {
			HttpHeaderAccessor headers = HttpHeaderAccessor.instance;
			Map map = headers.getHeaders(headersObj);
			if (map != null) {
				List list = (List) map.get(this.agentKey);
				if (list != null && !list.isEmpty()) {
					String value = (String) list.get(0);
					if (value != null) {
						headers.setHeader(target, this.agentKey, value);
					}
				}
			}
		}
	}

	// In pendingHeader mode the entry is moved from the map into state.connectionEntry so
	// registerConnection and failUrlRequest can reuse it. Otherwise the request is finished only
	// when the client's reuse flag can be read and is false; a reused client keeps its entry.
	public void finishPooledRequest(Object key) {
		if (this.recording && usesConnectionMap()) {
			ProbeState state = getThreadState();
			if (state.pendingHeader != null) {
				ConnectionEntry entry = (ConnectionEntry) this.pendingRequests.remove(key);
				if (entry != null) {
					state.connectionEntry = entry;
				}
			} else {
				Boolean reuse = HttpReflection.getReuseFlag(key);
				if (reuse != null && !reuse.booleanValue()) {
					ConnectionEntry entry = (ConnectionEntry) this.pendingRequests.remove(key);
					if (entry != null) {
						finishConnectionRequest(state, (HttpURLConnection) entry.connectionRef.get(), entry.request);
					}
				}
			}
		}
	}

	// In connection-map mode the code is only parked in state.statusCode for
	// finishConnectionRequest. Otherwise the payload keyed by this connection is finished at once.
	public void recordResponseCode(Object connection) {
		if (this.recording) {
			ProbeState state = getThreadState();
			int statusCode = HttpReflection.getResponseCode((HttpURLConnection) connection);
			if (usesConnectionMap()) {
				state.statusCode = statusCode;
			} else {
				RequestPayload payload = (RequestPayload) this.pendingRequests.remove(connection);
				if (payload != null) {
					payload.setStatusCode(statusCode);
					finishConnectionRequest(state, (HttpURLConnection) connection, payload);
				}
			}
		}
	}

	public void resetResponseCode() {
		// -10 marks a status code that has not been captured yet
		getThreadState().statusCode = -10;
	}

	// For POST requests, reads any value already stored under agentKey in the connection's request
	// headers. A non-POST request or a missing value leaves the empty marker. A non-null
	// pendingHeader makes startUrlRequest skip and makes registerConnection reapply this value
	// instead of creating a new call site.
	public void captureRequestBody(Object connection) {
		if (this.recording || this.tracking) {
			String body = "";
			HttpURLConnection conn = (HttpURLConnection) connection;
			if (conn.getRequestMethod().equals("POST")) {
				Object requests = HttpReflection.getRequests(conn);
				if (requests != null) {
					Object value = HttpReflection.findHeaderValue(requests, this.agentKey);
					if (value instanceof String) {
						body = (String) value;
					}
				}
			}
			getThreadState().pendingHeader = body;
		}
	}

	// Both fields are cleared together, and only when pendingHeader is set, so connectionEntry is
	// never kept without its marker.
	public void clearRequestBody() {
		ProbeState state = getThreadState();
		if (state.pendingHeader != null) {
			state.pendingHeader = null;
			state.connectionEntry = null;
		}
	}

	// Starts a payload for a URL connection unless pendingHeader is set. The name comes from
	// resolveUrlName, with UriNameUtils.nameFromUrl used when the URL probe is off or resolution
	// throws. A null name means no payload. The URL string is kept only for full-URL event
	// recording, and state.url is set for the tracking check in registerConnection.
	private void startUrlRequest(URL url, ProbeState state) {
		if (this.recording) {
			if (state == null) {
				state = getThreadState();
			}
			if (state.pendingHeader == null) {
				String urlString = null;
				String name;
				if (isUrlProbeEnabled()) {
					try {
						urlString = url.toString();
						if (isUrlTrackingEnabled() && this.tracking) {
							state.url = urlString;
						}
						name = resolveUrlName(state, false, urlString, url);
					} catch (Throwable t) {
						if (isDebugUserScripts()) {
							t.printStackTrace();
						}
						name = UriNameUtils.nameFromUrl(url);
					}
				} else {
					name = UriNameUtils.nameFromUrl(url);
				}
				if (name != null) {
					if (isFullUrlReported() && this.eventRecording) {
						if (urlString == null) {
							urlString = url.toString();
							if (isUrlTrackingEnabled() && this.tracking) {
								state.url = urlString;
							}
						}
					} else {
						urlString = null;
					}
					RequestPayload payload = createSimpleRequest(name, urlString, "GET");


					// Stored on the thread so registerConnection or failUrlRequest can take it
					// later.
					state.payload = payload;

					state.threadManager.fillAsync(state.asyncSite, payload, 32768);
				}
			}
		}
	}

	// In pendingHeader mode the failing payload comes from the parked ConnectionEntry, otherwise
	// from state.payload. Clearing state.payload before reporting keeps the same payload from
	// being reported twice.
	private void failUrlRequest(Throwable error, ProbeState state) {
		if (this.recording) {
			RequestPayload payload;
			if (state == null) {
				state = getThreadState();
			}
			if (state.pendingHeader != null) {
				ConnectionEntry failedEntry = state.connectionEntry;
				payload = (failedEntry != null) ? failedEntry.request : null;
			} else {
				payload = state.payload;
			}
			if (payload != null) {
				state.payload = null;
				reportRequestFailure(state.threadManager, error, payload);
			}
		}
	}

	// The first part moves the thread's payload into pendingRequests. In map mode it is stored
	// under key as a ConnectionEntry; otherwise it is stored under the connection itself. The
	// second part, which runs even when not recording, adds the remote-tracking header to the
	// connection.
	private void registerConnection(Object key, Class callerClass, URL url, HttpURLConnection connection, ProbeState state) {
		if (this.recording) {
			if (state == null) {
				state = getThreadState();
			}
			if (usesConnectionMap()) {
				if (state.pendingHeader != null) {
					ConnectionEntry entry = state.connectionEntry;
					if (entry != null) {
						this.pendingRequests.put(key, entry);
					}
				} else {
					RequestPayload payload = state.payload;
					if (payload != null) {
						state.payload = null;
						this.pendingRequests.put(key, new ConnectionEntry(payload, connection));
					}
				}
			} else {
				RequestPayload payload = state.payload;
				if (payload != null) {
					state.payload = null;
					this.pendingRequests.put(connection, payload);
				}
			}
		}


		// Header handling has its own condition, independent of recording, so state may still need
		// to be fetched here.
		if (isRemoteTrackingUpdatePossible()) {
			if (state == null) {
				state = getThreadState();
			}
			if (state.pendingHeader != null) {
				String requestBody = state.pendingHeader;
				// identity check against the empty marker stored when no header value was found
				if (requestBody != "") {
					HttpReflection.setHeader(connection, this.agentKey, requestBody);
				}
			} else {
				boolean owns = true;
				if (isUrlTrackingEnabled()) {
					String urlKey = state.url;
					if (urlKey == null) {
						urlKey = url.toString();
					} else {
						// state.url is consumed once, so a later connection on this thread falls
						// back to its own URL.
						state.url = null;
					}
					owns = isTrackedUri(state, true, urlKey);
				}
				if (owns) {
					Object ctxObj = state.contextStack.peek();
					if (ctxObj instanceof RequestContext) {
						RequestContext context = (RequestContext) ctxObj;
						CallSite callSite = context.callSite;
						if (callSite != null) {
							HttpReflection.setHeader(connection, this.agentKey, callSite.getRemoteStringInAgent());
						}
					} else {
						Object requests = HttpReflection.getRequests(connection);
						if (requests != null) {
							Object existing = HttpReflection.findHeaderValue(requests, this.agentKey);
							// The header is added only when none is present, so a value the caller
							// or an earlier hook already set is kept.
							if (existing == null) {
								CallSite requestSite;
								if (state.asyncSite != null) {
									requestSite = state.asyncSite;
								} else {
									requestSite = state.threadManager.enterCallSite(callerClass.getName(), "New", true);
								}

								// Sites with id 0 are not written as headers.
								if (requestSite != null && requestSite.getId() != 0L) {
									HttpReflection.addHeader(requests, this.agentKey, requestSite.getRemoteStringInAgent());
								}
							}
						}
					}
				}
			}
		}
	}

	// Entry points pass a null state, and the helpers then fetch the thread state themselves.
	public void onUrlOpen(URL url) {
		startUrlRequest(url, null);
	}

	public void onUrlError(Throwable error) {
		failUrlRequest(error, null);
	}

	public void onConnectionOpen(Object key, Class callerClass, URL url, HttpURLConnection connection) {
		registerConnection(key, callerClass, url, connection, null);
	}

	// Uses the status parked by recordResponseCode unless it is still the -10 marker, in which
	// case it reads the connection's field. For example, marker -10 and a field value of -1 record
	// status 0. A null connection, possible for a cleared weak reference, keeps the payload's
	// method.
	private void finishConnectionRequest(ProbeState state, HttpURLConnection connection, RequestPayload payload) {
		int statusCode = state.statusCode;
		if (statusCode == -10) {
			statusCode = HttpReflection.getResponseCode(connection);
		}

		payload.setStatusCode(statusCode);
		if (connection != null) {
			payload.setMethod(connection.getRequestMethod());
		}


		recordRequestEvent(state.threadManager, payload);
	}

	// A FileNotFoundException, or an IOException whose message starts with "Server returned HTTP",
	// still counts as a server response, so it is finished with its status code. For example, a
	// 404 surfacing as FileNotFoundException is recorded as a completed request with status 404,
	// which getStatusClass counts as an HTTP error. Other errors are reported as exceptions.
	public void onConnectionError(Throwable error, HttpURLConnection connection) {
		if (this.recording && !usesConnectionMap()) {
			RequestPayload payload = (RequestPayload) this.pendingRequests.remove(connection);
			if (payload != null) {
				if (!(error instanceof FileNotFoundException) && (!(error instanceof IOException) || error.getMessage() == null || !error.getMessage().startsWith("Server returned HTTP"))) {
					reportRequestFailure(null, error, payload);
				} else {
					finishConnectionRequest(getThreadState(), connection, payload);
				}
			}
		}
	}

	// Only used without the connection map. In map mode completion goes through
	// finishPooledRequest.
	public void onConnectionDone(HttpURLConnection connection) {
		if (this.recording && !usesConnectionMap()) {
			ProbeState state = getThreadState();
			RequestPayload payload = (RequestPayload) this.pendingRequests.remove(connection);
			if (payload != null) {
				finishConnectionRequest(state, connection, payload);
			}
		}
	}

	// Remembered so enterUrlConnect and the exit hooks know a connection is in progress on this
	// thread.
	public void setCurrentConnection(Object connection) {
		if (this.recording || this.tracking) {
			getThreadState().connection = (HttpURLConnection) connection;
		}
	}

	public void clearCurrentConnection() {
		getThreadState().connection = null;
	}

	// connectDepth counts nested connect hooks. Only the outermost entry, with the depth moving
	// from 0 to 1 and a current connection set, starts a request. A nested call moving the depth
	// from 1 to 2 does nothing.
	public void enterUrlConnect(URL url) {
		if (this.recording || this.tracking) {
			ProbeState state = getThreadState();
			int count = state.connectDepth++;
			if (count == 0 && state.connection != null) {
				startUrlRequest(url, state);
			}
		}
	}

	// The count check keeps connectDepth from going below zero when exits outnumber entries. Only
	// the exit back to depth 0 reports the failure.
	public void exitUrlConnect(Throwable error) {
		ProbeState state = getThreadState();
		int count = state.connectDepth;
		if (count > 0) {
			state.connectDepth = count - 1;
			if (count == 1 && state.connection != null) {
				failUrlRequest(error, state);
			}
		}
	}

	// Pairs with enterUrlConnect. At the outermost exit the current connection is registered with
	// the payload that startUrlRequest created.
	public void exitNestedConnect(Object key, Class callerClass, URL url) {
		ProbeState state = getThreadState();
		int count = state.connectDepth;
		if (count > 0) {
			state.connectDepth = count - 1;
			if (count == 1) {
				HttpURLConnection connection = state.connection;
				if (connection != null) {
					registerConnection(key, callerClass, url, connection, state);
				}
			}
		}
	}

	public void onResultSet(ResultAccessor resultAccessor, Object result) {
		recordResult(resultAccessor, result);
	}

	// When recording, creates a payload from the result's URL and method, using "<unknown>" for a
	// null method. state.url is stored in both the recording and the tracking-only case for
	// applyResult or applyResultAndReturn to pick up.
	private void recordResult(ResultAccessor resultAccessor, Object result) {
		if (result != null) {
			boolean recording = this.recording;
			if (recording || (this.tracking && isUrlTrackingEnabled())) {

				Object uriObj = resultAccessor.getUrl(result);
				if (uriObj != null) {
					ProbeState state = getThreadState();
					String uriString = uriObj.toString();
					if (recording) {
						String name = resolveRequestName(state, false, uriString);
						if (name != null) {
							Object method = resultAccessor.getMethod(result);
							state.payload = createSimpleRequest(name, isFullUrlReported() ? uriString : null, (method == null) ? "<unknown>" : method.toString());
						}
					}

					state.url = uriString;
				}
			}
		}
	}

	public void clearCallSiteState() {
		clearRequest();
	}

	private void clearRequest() {
		getThreadState().payload = null;
	}

	// Payload and URL are taken and cleared before use, so they attach to at most one result. A
	// listener is installed when there is a payload to finish or a header to propagate.
	public void applyResult(Object result, ResultAccessor resultAccessor) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
		ProbeState state = getThreadState();
		RequestPayload payload = state.payload;
		String urlString = state.url;
		state.payload = null;
		state.url = null;
		if (result != null && (payload != null || isRemoteTrackingUpdatePossible())) {
			resultAccessor.installListener(result, payload, urlString);
		}
	}

	public void recordFinalResult(ResultAccessor resultAccessor, Object result) {
		recordResult(resultAccessor, result);
	}

	public void clearRequestState() {
		clearRequest();
	}

	// Same handoff as applyResult, but returns a wrapped result. If wrapping throws, the error
	// goes to ProbeHandler and the original result is returned.
	public Object applyResultAndReturn(ResultAccessor resultAccessor, Object result) {
		ProbeState state = getThreadState();
		RequestPayload payload = state.payload;
		String urlString = state.url;
		state.payload = null;
		state.url = null;
		if (result != null && (payload != null || isRemoteTrackingUpdatePossible())) {
			try {
				return resultAccessor.wrapListener(result, payload, urlString);
			} catch (Throwable t) {
				ProbeHandler.handleThrowable(t);
			}
		}
		return result;
	}

	// Links the holder's payload to the current async site. With remote tracking, the holder's
	// data slot is replaced: for tracked URIs it gets the async site (if its id is non-zero), the
	// top context's call site, or a copied new call site; for untracked URIs it is set to null. A
	// String in that slot is taken as the URI for the tracking check.
	public void onAsyncStart(Class callerClass, AsyncPayloadHolder holder) {
		RequestPayload payload = (RequestPayload) holder.__ejt_getPayload();
		ProbeState state = null;
		if (payload != null) {
			state = getThreadState();

			state.threadManager.fillAsync(state.asyncSite, payload, 32768);
		}
		if (isRemoteTracking()) {
			if (state == null) {
				state = getThreadState();
			}
			boolean owns = true;
			if (isUrlTrackingEnabled()) {
				Object data = holder.__ejt_getData();
				if (data instanceof String) {
					owns = isTrackedUri(state, false, (String) data);
				}
			}
			if (owns) {
				AsyncSite asyncSite = state.asyncSite;
				if (asyncSite != null) {
					if (asyncSite.getId() != 0L) {
						holder.__ejt_setData(asyncSite);
					}
				} else {
					Object ctxObj = state.contextStack.peek();
					if (ctxObj instanceof RequestContext) {
						RequestContext context = (RequestContext) ctxObj;
						holder.__ejt_setData(context.callSite);
					} else {
						CallSite callSite = state.threadManager.enterCallSite(callerClass.getName(), "callStart", true);
						if (callSite != null) {
							callSite = new CallSite(callSite);
						}
						holder.__ejt_setData(callSite);
					}
				}
			} else {
				holder.__ejt_setData(null);
			}
		}
	}

	// Takes the payload from thread state, which onAsyncResult may have put there, and reports it
	// as an exception.
	public void onAsyncError(Throwable error) {
		ProbeState state = getThreadState();
		RequestPayload payload = state.payload;
		if (payload != null) {
			state.payload = null;
			reportRequestFailure(state.threadManager, error, payload);
		}
	}

	// Status is applied only when a response object is present. The payload is recorded as
	// completed in either case.
	public void onAsyncSuccess(Object r, ResultAccessor resultAccessor) {
		ProbeState state = getThreadState();
		RequestPayload payload = state.payload;
		if (payload != null) {
			state.payload = null;
			if (r != null) {
				applyStatusCode(r, payload, resultAccessor);
			}
			recordRequestEvent(state.threadManager, payload);
		}
	}

	// In connection-map mode only the status is copied and the holder keeps the payload. Otherwise
	// the payload moves into thread state and leaves the holder, so onAsyncSuccess or onAsyncError
	// finishes it exactly once.
	public void onAsyncResult(ResultAccessor resultAccessor, AsyncPayloadHolder holder, Object result) {
		if (result != null) {
			RequestPayload payload = (RequestPayload) holder.__ejt_getPayload();
			if (payload != null) {

				if (usesConnectionMap()) {
					applyStatusCode(result, payload, resultAccessor);
				} else {

					holder.__ejt_setPayload(null);
					getThreadState().payload = payload;
				}
			}
		}
	}

	// Non-Integer or null codes leave the payload's status unchanged.
	private static void applyStatusCode(Object r, RequestPayload payload, ResultAccessor resultAccessor) {
		Object code = resultAccessor.getStatusCode(r);
		if (code instanceof Integer) {
			payload.setStatusCode(((Integer) code).intValue());
		}
	}

	public void onAsyncObject(Object proxy) {
		if (proxy instanceof AsyncPayloadHolder) {
			onAsyncComplete((AsyncPayloadHolder) proxy);
		}
	}

	public void onAsyncComplete(AsyncPayloadHolder proxy) {
		RequestPayload payload = (RequestPayload) proxy.__ejt_getPayload();
		if (payload != null) {
			recordRequestEvent(null, payload);
		}
	}

	public void onAsyncException(AsyncPayloadHolder proxy, Exception exception) {
		RequestPayload payload = (RequestPayload) proxy.__ejt_getPayload();
		if (payload != null) {
			reportRequestFailure(null, (Throwable) exception, payload);
		}
	}

	// Parks the call site that onAsyncStart stored in the holder, for restoreCallSite or
	// addCallSiteToList on this thread.
	public void captureCallSite(AsyncPayloadHolder proxy) {
		Object data = proxy.__ejt_getData();
		if (data instanceof CallSite) {
			getThreadState().remoteCallSite = (CallSite) data;
		}
	}

	// Consumes the parked call site, so it is added to at most one result.
	public Object restoreCallSite(ResultAccessor accessor, Object result) {
		if (result != null && isRemoteTracking()) {
			ProbeState state = getThreadState();
			CallSite callSite = state.remoteCallSite;
			if (callSite != null) {
				state.remoteCallSite = null;
				return accessor.addHeader(result, this.agentKey, callSite);
			}
		}

		return result;
	}

	// Consumes the parked call site and appends the created header. A null header value adds
	// nothing.
	public void addCallSiteToList(List list, ResultAccessor accessor) {
		if (list != null && isRemoteTracking()) {
			ProbeState state = getThreadState();
			CallSite callSite = state.remoteCallSite;
			if (callSite != null) {
				state.remoteCallSite = null;
				Object value;
				try {
					value = accessor.createHeader(this.agentKey, callSite);
				} catch (IllegalArgumentException e) {
					value = accessor.createHeader(this.agentKey, callSite);
				}
				if (value != null) {
					list.add(value);
				}
			}
		}
	}

	// Wraps the task in an AsyncRunnableWrapper with a fresh site only for supported connectors. A
	// task that is already wrapped is returned unchanged, so it is not wrapped twice.
	public Object wrapAsyncTask(Object task, Object connector) {
		if (connector != null && task != null) {
			boolean recording = this.recording;
			boolean remoteTracking = isRemoteTracking();
			if (recording || remoteTracking) {
				if (!(task instanceof AsyncRunnableWrapper) && isSupportedConnector(connector.getClass().getName())) {
					ProbeState state = getThreadState();
					AsyncSite asyncSite = state.threadManager.createAsyncSite(remoteTracking, recording, 32768);
					if (asyncSite != null) {
						return new AsyncRunnableWrapper(asyncSite, (Runnable) task);
					}
				}
			}
		}
		return task;
	}

	// Matches by class name suffix. For example, a class named org.example.ApacheConnector matches
	// and org.example.JdkConnector does not.
	private static boolean isSupportedConnector(String name) {
		return (name.endsWith("ApacheConnector") || name.endsWith("Apache5Connector") || name.endsWith("HttpUrlConnector"));
	}

	// Parks a new site on the thread, and wrapAsyncRunnable then takes it for the runnable it
	// wraps.
	public void startAsyncSite(Object connector) {
		if (connector != null) {
			boolean recording = this.recording;
			boolean remoteTracking = isRemoteTracking();
			if (recording || remoteTracking) {
				if (isSupportedConnector(connector.getClass().getName())) {
					ProbeState state = getThreadState();
					state.asyncSite = state.threadManager.createAsyncSite(remoteTracking, recording, 32768);
				}
			}
		}
	}

	// The parked site is cleared even when the runnable is null, so it never leaks into a later
	// submission.
	public Object wrapAsyncRunnable(Object runnable) {
		ProbeState state = getThreadState();
		AsyncSite asyncSite = state.asyncSite;


		if (asyncSite != null) {
			state.asyncSite = null;
			if (runnable != null) {
				return new AsyncRunnableWrapper(asyncSite, (Runnable) runnable);
			}
		}


		return runnable;
	}

	public void clearAsyncSite() {
		getThreadState().asyncSite = null;
	}

	public Object wrapRunnable(Runnable runnable) {
		return wrapRunnableWithSite(runnable);
	}

	// Reuses the thread's current site or creates one. The returned runnable sets that site on the
	// executing thread and resets it to null afterwards. It does not restore any earlier value, so
	// nesting on one thread loses the outer site.
	private Runnable wrapRunnableWithSite(Runnable runnable) {
		boolean remoteTracking = isRemoteTracking();
		if (runnable != null && (this.recording || remoteTracking)) {
			ProbeState state = getThreadState();
			AsyncSite currentSite = state.asyncSite;
			final AsyncSite site;
			if (currentSite != null) {
				site = currentSite;
			} else {
				site = state.threadManager.createAsyncSite(remoteTracking, this.recording, 32768);
			}

			if (site != null) {
				return () -> {
					ProbeState inner = getThreadState();
					inner.asyncSite = site;
					try {
						runnable.run();
					} finally {
						inner.asyncSite = null;
					}
				};
			}
		}



		return runnable;
	}

	// Same site choice as wrapRunnableWithSite. SITE_RESTORER sets and clears the site around
	// get().
	public Object wrapSupplier(Object supplier) {
		boolean remoteTracking = isRemoteTracking();
		if (supplier != null && (this.recording || remoteTracking)) {
			ProbeState state = getThreadState();
			AsyncSite currentSite = state.asyncSite;
			AsyncSite site;
			if (currentSite != null) {
				site = currentSite;
			} else {
				site = state.threadManager.createAsyncSite(remoteTracking, this.recording, 32768);
			}
			if (site != null) {
				return new InterceptedSupplier((Supplier) supplier, SITE_RESTORER, site, null);
			}
		}



		return supplier;
	}

	// Always creates a new site rather than reusing the current one. A ContextCallable is not
	// wrapped again.
	public Callable wrapCallable(Callable callable) {
		if (callable != null) {
			boolean recording = this.recording;
			boolean remoteTracking = isRemoteTracking();
			if ((recording || remoteTracking) && !(callable instanceof ContextCallable)) {
				ProbeState state = getThreadState();
				AsyncSite site = state.threadManager.createAsyncSite(remoteTracking, recording, 32768);
				if (site != null) {
					return new ContextCallable(site, callable);
				}
			}
		}



		return callable;
	}

	public Runnable wrapRunnableForExecution(Runnable runnable) {
		return wrapRunnableWithSite(runnable);
	}

	// Callable counterpart of wrapRunnableWithSite, with the same reuse-or-create rule and the
	// same reset to null.
	public Callable wrapCallableForExecution(Callable callable) {
		boolean remoteTracking = isRemoteTracking();
		if (callable != null && (this.recording || remoteTracking)) {
			ProbeState state = getThreadState();
			AsyncSite currentSite = state.asyncSite;
			final AsyncSite site;
			if (currentSite != null) {
				site = currentSite;
			} else {
				site = state.threadManager.createAsyncSite(remoteTracking, this.recording, 32768);
			}

			if (site != null) {
				return () -> {
					ProbeState inner = getThreadState();
					inner.asyncSite = site;
					try {
						return callable.call();
					} finally {
						inner.asyncSite = null;
					}
				};
			}
		}


		return callable;
	}

	// Leaves the wrapping to the given factory, passing it a newly created site.
	public Object wrapWithAsyncSite(CalleeProxyFactory factory, Object source) {
		if (source != null && factory != null) {
			boolean recording = this.recording;
			boolean remoteTracking = isRemoteTracking();
			if (recording || remoteTracking) {
				ProbeState state = getThreadState();
				AsyncSite site = state.threadManager.createAsyncSite(remoteTracking, recording, 32768);
				if (site != null) {
					return factory.wrap(source, site);
				}
			}
		}
		return source;
	}

	// Adopts the holder's payload as the thread's site only when none is set, so a site already
	// active on this thread wins.
	public void restoreAsyncSite(Object payload) {
		if (payload instanceof AsyncPayloadHolder) {
			ProbeState state = getThreadState();




			if (state.asyncSite == null) {
				state.asyncSite = (AsyncSite) ((AsyncPayloadHolder) payload).__ejt_getPayload();
			}
		}
	}

	public void clearSite() {
		getThreadState().asyncSite = null;
	}

	// enter returns the thread state as a token, so exit clears the same state object it set.
	private static final SiteRestorer SITE_RESTORER = new SiteRestorer() {

		@Override
		public Object enter(Object target, Object site, Object argument) {
			ProbeState state = HttpRequestProbe.getThreadState();
			state.asyncSite = (AsyncSite) site;
			return state;
		}

		@Override
		public void exit(Object probeState, Object site, Object argument, Object returnValue) {
			ProbeState state = (ProbeState) probeState;
			state.asyncSite = null;
		}
	};

	// Function counterpart of wrapSupplier, with the same reuse-or-create site rule.
	public Object wrapFunction(Object function) {
		if (function != null) {
			boolean recording = this.recording;
			boolean remoteTracking = isRemoteTracking();
			if (recording || remoteTracking) {
				ProbeState state = getThreadState();
				AsyncSite currentSite = state.asyncSite;
				AsyncSite site;
				if (currentSite != null) {
					site = currentSite;
				} else {
					site = state.threadManager.createAsyncSite(remoteTracking, recording, 32768);
				}
				if (site != null) {
					return new InterceptedFunction((Function) function, SITE_RESTORER, site, null);
				}
			}
		}


		return function;
	}

	public Object wrapAsyncSupplier(Object supplier) {
		if (supplier != null) {
			boolean recording = this.recording;
			boolean remoteTracking = isRemoteTracking();
			if (recording || remoteTracking) {
				ProbeState state = getThreadState();
				AsyncSite currentSite = state.asyncSite;
				AsyncSite site;
				if (currentSite != null) {
					site = currentSite;
				} else {
					site = state.threadManager.createAsyncSite(remoteTracking, recording, 32768);
				}
				if (site != null) {
					return new InterceptedSupplier((Supplier) supplier, SITE_RESTORER, site, null);
				}
			}
		}

		return supplier;
	}

	// Header name under which call sites are written and read.
	public String getAgentKey() {
		return this.agentKey;
	}

	@Override
	public AbstractProbe tracking(boolean tracking, boolean[] indices, int startIndex) {
		this.urlProbe.tracking(tracking, indices, startIndex);
		this.clientProbe.tracking(tracking, indices, startIndex);
		this.fallbackProbe.tracking(tracking, indices, startIndex);
		return super.tracking(tracking, indices, startIndex);
	}

	@Override
	public void setContext(ProbeContext context) {
		this.urlProbe.setContext(context);
		this.clientProbe.setContext(context);
		this.fallbackProbe.setContext(context);
		super.setContext(context);
	}

	@Override
	public void setRecorder(ProbeRecorder recorder) {
		this.urlProbe.setRecorder(recorder);
		this.clientProbe.setRecorder(recorder);
		this.fallbackProbe.setRecorder(recorder);
		super.setRecorder(recorder);
	}

	public ApacheHttpProbe getUrlProbe() {
		return this.urlProbe;
	}

	public ApacheHttpClientProbe getClientProbe() {
		return this.clientProbe;
	}

	public AbstractProbe getFallbackProbe() {
		return this.fallbackProbe;
	}

	// Per-request data. The status code is volatile because completion callbacks may set it on a
	// thread other than the one that reads it.
	public static class RequestPayload extends BasePayloadInfo {
		private String method;
		// status set after the completion listener reported an error
		public static final int ABORTED_STATUS = -100;
		private volatile int statusCode;
		public final String url;
		private String errorText;

		/**
		 * Full form used by subclasses. The single-argument form leaves url null.
		 */
		public RequestPayload(ProbeContext context, String name, String url, String method) {
			super(context, name);
			this.url = url;
			this.method = method;
		}

		public RequestPayload(String method) {
			this.method = method;
			this.url = null;
		}

		@Override
		public int getType() {
			// Fixed payload type id for HTTP requests.
			return -21;
		}

		public void setStatusCode(int statusCode) {
			this.statusCode = statusCode;
		}

		public int getStatusCode() {
			return this.statusCode;
		}

		/**
		 * A CompletionException is replaced by its cause, so the reported text shows the
		 * underlying error. If toString throws, the class name is used instead. A null error
		 * becomes "<Unknown>".
		 */
		public void setError(Throwable error) {
			if (error == null) {
				this.errorText = "<Unknown>";
			} else {
				if (error.getClass().getName().equals("java.util.concurrent.CompletionException")) {
					error = error.getCause();
				}
				try {
					this.errorText = error.toString();
				} catch (Throwable t) {
					this.errorText = error.getClass().getName();
				}
			}
		}

		/**
		 * Attribute indices follow the additional-data order declared in getMetaData.
		 */
		public void fillEvent(BaseProbeEvent event) {
			event.setAttribute(0, this.statusCode);
			event.setAttribute(1, this.method);
			event.setAttribute(2, this.errorText);
		}

		/**
		 * Any error text takes precedence. For example, an error with status 200 gives 2, no error
		 * with 404 gives 1, and 200 or -100 without an error gives 0.
		 */
		public int getStatusClass() {
			if (this.errorText != null) {
				return 2;
			}
			if (this.statusCode >= 400) {
				return 1;
			}
			return 0;
		}

		public void setMethod(String method) {
			this.method = method;
		}

		public String getMethod() {
			return this.method;
		}

		public String getUrl() {
			return this.url;
		}
	}

	// Context entry pushed by traceRequest and read by propagateRemoteKey, registerConnection and
	// onAsyncStart.
	public static class RequestContext {
		public BasePayloadInfo payload;
		public CallSite callSite;
		public boolean ownsSite;

		/**
		 * Stores a copy of the site, so later changes to the entered site do not affect this
		 * context.
		 */
		public void setCallSite(CallSite callSite) {
			if (callSite == null) {
				this.callSite = null;
			} else {
				this.callSite = new CallSite(callSite);
			}
		}
	}

	// Holds the connection weakly, so a map entry does not keep the connection alive. get() may
	// return null, which finishConnectionRequest accepts.
	static class ConnectionEntry {
		private final HttpRequestProbe.RequestPayload request;
		private final WeakReference<HttpURLConnection> connectionRef;

		public ConnectionEntry(HttpRequestProbe.RequestPayload payload, HttpURLConnection connection) {
			this.request = payload;
			this.connectionRef = new WeakReference<HttpURLConnection>(connection);
		}
	}

	// Sets the thread's async site for the duration of call() and resets it to null afterwards,
	// even when the delegate throws.
	private static class ContextCallable implements Callable {
		private final AsyncSite asyncSite;
		private final Callable delegate;

		public ContextCallable(AsyncSite asyncSite, Callable delegate) {
			this.asyncSite = asyncSite;
			this.delegate = delegate;
		}

		@Override
		public Object call() throws Exception {
			ProbeState state = HttpRequestProbe.getThreadState();
			state.asyncSite = this.asyncSite;
			try {
				return this.delegate.call();
			} finally {
				state.asyncSite = null;
			}
		}
	}

	// Reflective access to JDK internal HTTP fields and the MessageHeader methods. Each lookup
	// failure leaves its member null, and the accessors then return null or 0 or do nothing
	// instead of throwing.
	public static class HttpReflection {
		private static final Field responseCodeField;
		private static final Method setHeaderMethod;
		private static final Method addHeaderMethod;
		private static final Method findValueMethod;
		private static final Field reuseField;
		private static final Field requestsField;

		static {
			Field reuseFld = null;
			try {
				Class clientClazz = Class.forName("sun.net.www.http.HttpClient");
				reuseFld = ReflectionHelper.findField(clientClazz, "reuse").field;
			} catch (Throwable throwable) {
			}
			reuseField = reuseFld;

			Field respFld = null;
			try {
				respFld = ReflectionHelper.findField(HttpURLConnection.class, "responseCode").field;
			} catch (Throwable throwable) {
			}
			responseCodeField = respFld;

			Field reqFld = null;
			try {
				Class requestsClazz = Class.forName("sun.net.www.protocol.http.HttpURLConnection");
				reqFld = ReflectionHelper.findField(requestsClazz, "requests").field;
			} catch (Throwable throwable) {
			}
			requestsField = reqFld;

			Method findVal = null;
			Method setHdr = null;
			Method addHdr = null;
			try {
				Class msgHeaderClazz = Class.forName("sun.net.www.MessageHeader");
				findVal = ReflectionHelper.findMethod(msgHeaderClazz, "findValue", new Class[]{String.class}).method;
				setHdr = ReflectionHelper.findMethod(msgHeaderClazz, "set", new Class[]{String.class, String.class}).method;
				addHdr = ReflectionHelper.findMethod(msgHeaderClazz, "add", new Class[]{String.class, String.class}).method;
			} catch (Throwable throwable) {
			}
			findValueMethod = findVal;
			setHeaderMethod = setHdr;
			addHeaderMethod = addHdr;
		}

		/**
		 * Returns null when the field is missing or unreadable. finishPooledRequest treats that as
		 * "do not finish".
		 */
		public static Boolean getReuseFlag(Object client) {
			if (reuseField != null) {
				try {
					return (Boolean) reuseField.get(client);
				} catch (Throwable throwable) {
				}
			}
			return null;
		}

		public static Object getRequests(HttpURLConnection conn) {
			if (requestsField != null) {
				try {
					return requestsField.get(conn);
				} catch (Throwable throwable) {
				}
			}
			return null;
		}

		/**
		 * Maps a missing field, a null connection, a read failure or the -1 "no response" value to
		 * 0. For example, a field value of -1 yields 0, and 503 stays 503.
		 */
		private static int getResponseCode(HttpURLConnection conn) {
			int responseCode = 0;
			if (conn != null && responseCodeField != null) {
				try {
					Integer i = (Integer) responseCodeField.get(conn);
					if (i != null) {
						responseCode = i.intValue();
						if (responseCode == -1) {
							responseCode = 0;
						}
					}
				} catch (Throwable throwable) {
				}
			}
			return responseCode;
		}

		/**
		 * Returns null when the method is missing or the call fails, which callers treat as no
		 * existing header.
		 */
		private static Object findHeaderValue(Object requests, String name) {
			if (findValueMethod != null) {
				try {
					return findValueMethod.invoke(requests, new Object[]{name});
				} catch (Throwable throwable) {
				}
			}
			return null;
		}

		/**
		 * Replaces any value under key in the connection's request headers. It is a no-op when the
		 * headers object cannot be read.
		 */
		private static void setHeader(HttpURLConnection conn, String key, String value) {
			if (setHeaderMethod != null) {
				Object requests = getRequests(conn);
				if (requests != null) {
					try {
						setHeaderMethod.invoke(requests, new Object[]{key, value});
					} catch (Throwable throwable) {
					}
				}
			}
		}

		/**
		 * Appends a header even if one exists. registerConnection calls it only after checking
		 * that none is present.
		 */
		public static void addHeader(Object requests, String key, String value) {
			if (addHeaderMethod != null) {
				try {
					addHeaderMethod.invoke(requests, new Object[]{key, value});
				} catch (Throwable throwable) {
				}
			}
		}
	}
}
