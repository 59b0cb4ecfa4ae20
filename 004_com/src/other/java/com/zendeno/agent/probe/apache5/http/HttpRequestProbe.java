/*
 * Collects timing, status and error data for outgoing HTTP requests made through several client
 * stacks (HttpURLConnection, java.net.http, OkHttp, Jersey and CXF hooks), and writes a call-site
 * header so the receiving side can be linked to the caller. The public methods are entry points
 * called around intercepted client code. They share per-thread fields through one static
 * ThreadLocal ThreadState: a payload is created on entry, parked in currentPayload or in the
 * pendingRequests map, and finished by recordRequestTiming or failRequest. Pushes and pops on the
 * thread's context stack must pair up, and a connect-depth counter keeps nested connect calls from
 * starting a request twice. Async work carries an AsyncCallSite onto the executing thread through
 * wrapped runnables, callables and tasks, while subclasses supply naming, filtering and recording
 * through the abstract methods.
 */
package com.zendeno.agent.probe.apache5.http;

import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.TaskWrapper;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.AsyncCallSite;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.ContextInvoker;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.codegen.Intercepts;
import com.zendeno.agent.probe.annotations.ParamType;
import com.zendeno.agent.probe.codegen.ProbeInfo2;
import com.zendeno.agent.probe.codegen.ProbeParam;
import com.zendeno.agent.probe.codegen.Probes;
import com.zendeno.agent.probe.context.ProbeContext3;
import com.zendeno.agent.probe.context.ProbeRecorder;
import com.zendeno.agent.probe.context.ProbeSettings;
import com.zendeno.agent.probe.instrument.PayloadAccessor;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.CompletionListener;
import com.zendeno.agent.util.ResultCallback;
import com.zendeno.agent.util.RuntimeFlags;
import com.zendeno.agent.util.collections.common.maps.CacheMapBuilder;
import com.zendeno.agent.util.reflect.MethodLookup;
import com.zendeno.api.agent.probe.DataType;
import com.zendeno.agent.probe.structures.InterceptionMethod;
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

/**
 * Abstract base: subclasses decide naming, filtering, payload creation and how finished requests
 * are recorded, while this class drives each request's lifecycle per thread.
 */
@Intercepts(value = {
	@ProbeParam(name = "okStreamAllocRelease", types = ParamType.OBJECT),
	@ProbeParam(name = "okInit", types = ParamType.OBJECT, position = 0),
    @ProbeParam(name = "jaxSubmit", types = ParamType.CALLABLE, position = 0),
    @ProbeParam(name = "jaxSupplyAsync", types = ParamType.OBJECT, position = 0)
})
@Probes(value = {
	@ProbeInfo2(name = "urlGetInputStream", flags = 66816)
})
public abstract class HttpRequestProbe extends AbstractProbe
{	
	public final static String CALLSITE_HEADER = "x-ejt-ws-cs";
    public final static String PAYLOAD_HEADER = "x-ejt-pws";
    // Marks "no header value read" in postHeader; registerConnection compares against it by
    // reference, so only a value actually read from a request's headers is written back.
    private static final String EMPTY = "";
    
    private static final String IBM_HTTPS_CLIENT_CLASS = "com/ibm/net/ssl/www2/protocol/https/c";
    public static final String SUN_HTTP_URL_CONNECTION_CLASS = "sun/net/www/protocol/http/HttpURLConnection";
    private static final String SUN_HTTP_CLIENT_CLASS = "sun.net.www.http.HttpClient";
    private static final String SUN_HTTPS_CLIENT_CLASS = "sun.net.www.protocol.https.HttpsClient";
    private static final int HTTP_OK = 200;

    // Telemetry ids used when registering the Requests group in addTelemetryMetadata; the
    // average-duration series uses the literal id "at" instead of a constant.
    protected static final String COMPLETED_TELEMETRY_ID = "rc";
    protected static final String HTTP_ERROR_TELEMETRY_ID = "rh";
    protected static final String EXCEPTION_TELEMETRY_ID = "re";
    
    // getOutcome returns one of these for a payload, and failRequest always reports with
    // SEVERITY_ERROR.
    public static final int SEVERITY_OK = 0;
    public static final int SEVERITY_WARNING = 1;
    public static final int SEVERITY_ERROR = 2;
	static final String OKHTTP_EVENT_LISTENER_CLASS = "com/jprofiler/agent/callee/OkHttp3EventListener";

    public static final String REQUESTS_GROUP = "Requests";
    public static final String COMPLETED_NAME = "Completed";
	public static final String HTTP_ERRORS_NAME = "HTTP errors";
    public static final String EXCEPTIONS_NAME = "Exceptions";
    public static final String AVERAGE_DURATION_NAME = "Average Completed Request Duration";
    // STATUS_CODE_NAME, METHOD_NAME and THROWABLE_NAME label the three values that
    // RequestPayload.toArray returns, in the same order.
    public static final String STATUS_CODE_NAME = "Status Code";
    public static final String METHOD_NAME = "Method";
    public static final String THROWABLE_NAME = "Throwable";
    
    public static final String HTTP_ERROR_NAME = "HTTP error";
    // Receives the outcome from the body handlers wrapped in startRequest; onFailed leaves
    // ABORTED_CODE on the payload so that failSend can tell the failure was already reported.
    private final CompletionListener<RequestPayload> completionHandler;

    // Entry that startRequest pushes on the thread's context stack for each java.net.http send;
    // later hooks peek at it to find the call site for the outgoing header. When no context is
    // built, null is pushed in its place.
    public static class RequestContext
    {
    	public BasePayloadInfo payload;

    	public CallSite callSite;

    	/**
    	 * Set when the call site came from an async site or from an enclosing RequestContext
    	 * rather than from a newly entered one.
    	 */
    	public boolean fromRemote;

    	/**
    	 * Stores a new CallSite built from cs rather than cs itself, and null clears the field.
    	 * The direct assignments in startRequest keep the given object instead.
    	 */
    	public void setCallSite(CallSite cs)
		{
			if (cs == null)
			{
				callSite = null;
			}
			else
			{
				callSite = new CallSite(cs);
			}
		}
    }
    
    // One ThreadState per thread, created on the first get, so getThreadState never returns null.
    // The ThreadLocal is static and is also handed to both sub-probes, so all of them read and
    // write the same per-thread fields.
    private final static ThreadLocal<ThreadState> threadState = new ThreadLocal<ThreadState>()
    {
		protected ThreadState createThreadState()
		{
			return new ThreadState();
        }
		
		protected ThreadState initialValue()
		{
			return createThreadState();
		}
    };

	// Name of the header that carries the call-site string; every read and write of remote headers
	// in this class uses it.
	private final String headerName;
    // Requests waiting for their end, keyed by a connection-related object. In deferred mode the
    // values are PendingRequest, otherwise they are bare RequestPayload; the casts on removal rely
    // on isDeferredMode matching the mode in force at put time.
    private final ConcurrentMap<Object, Object> pendingRequests;
	private final HttpURLConnectionProbe urlConnectionProbe;
	private final ApacheHttp5Probe httpClientProbe;
    
	// Both sub-probes are built after pendingRequests exists, and each receives the same header
	// name, the shared ThreadLocal, the same map and this probe.
	protected HttpRequestProbe(boolean recordingActive, String headerName)
	{
		super(recordingActive);
		this.headerName = headerName;

		completionHandler = new CompletionListener<RequestPayload>()
		{
			@Override
			public void onCompleted(RequestPayload requestPayload, int statusCode)
			{
				// Completions are dropped while recording is off. recordRequestTiming gets a null
				// thread manager here, whereas the connection paths pass the thread's own manager.
				if (HttpRequestProbe.this.recording)
				{
	                requestPayload.setStatusCode(statusCode);
	                HttpRequestProbe.this.recordRequestTiming(null, requestPayload);
	            }
	        }

			@Override
			public void onFailed(RequestPayload requestPayload, Throwable throwable)
			{
	            // Reports the failure first and then marks the payload ABORTED_CODE. failSend
	            // checks this mark, so a failure seen both here and by the synchronous send is
	            // reported only once.
	            failRequest(throwable, requestPayload);
	            requestPayload.setStatusCode(RequestPayload.ABORTED_CODE);
	        }
        };

		// Configured through CacheMapBuilder with weak keys and an initial capacity of 16.
		pendingRequests = new CacheMapBuilder()
			.initialCapacity(16)
			.weakKeys()
			.makeMap();

		urlConnectionProbe = new HttpURLConnectionProbe(recordingActive, headerName, threadState, pendingRequests, this);
		httpClientProbe = new ApacheHttp5Probe(recordingActive, headerName, threadState, pendingRequests, this);
	}

	public abstract boolean isUriTrackingEnabled();

	public abstract boolean isUrlTrackingEnabled();

	// Returns false to exclude a request from remote handling. urlBased is true on the
	// HttpURLConnection path, which passes a URL string, and false on the URI-based paths.
	public abstract boolean shouldRecordRequest(ThreadState threadState, boolean urlBased, String name);

	// A null name from these resolvers means the request is not recorded, and every caller here
	// checks for null before building a payload.
	public abstract String resolveRequestName(ThreadState threadState, boolean allowSubstitution, String className);
	
	public abstract String resolveUrlRequestName(ThreadState threadState, boolean substMode, String urlString, URL url);

	public abstract String resolveUriRequestName(ThreadState threadState, boolean substMode, URI uri);
	
	// When true, HttpURLConnection requests end later through PendingRequest entries, when the
	// connection is found not reused. When false, they end on the response code or on the
	// connection's exit hooks.
	public abstract boolean isDeferredMode();
	
	public abstract boolean isUrlNameRecorded();
	
	public abstract RequestPayload createRequestPayloadWithUrl(String stackName, String instanceName, String data, String url);
	
	public abstract RequestPayload createRequestPayload(String stackName, String instanceName, String data);

	// Called by failRequest before any event is reported, whether or not event recording is on.
	protected abstract void finishRequest(RequestPayload requestPayload);

	protected abstract void reportRequestEvent(RequestPayload requestPayload, int severity);
	
	protected abstract void recordRequestTiming(ProbeThreadManager lastProbeThreadManager, RequestPayload requestPayload);

	// Enables payloads, events and telemetry and disables the control-object view. It names three
	// event types, adds three extra data columns and the groups from addTelemetryMetadata, and
	// marks the probe as supporting deferred operations and async use.
	@Override
	public ProbeMetaData getMetaData()
	{
		MetaDataImpl result = (MetaDataImpl) ProbeMetaData.create("HTTP Requests")
			.payload(true)
			.events(true)
			.telemetry(true)
			.controlObjectView(false);
			
		result.customTypeNames(COMPLETED_NAME, HTTP_ERROR_NAME, "Exception");
	
		// The order of these three columns matches RequestPayload.toArray: status code, method,
		// throwable.
		result.addAdditionalData(STATUS_CODE_NAME, DataType.INT);
		result.addAdditionalData(METHOD_NAME, DataType.INTERNED_STRING);
		result.addAdditionalData(THROWABLE_NAME, DataType.STRING, true);

		addTelemetryMetadata(result);
		result.deferredOperations(true);
		result.async(true);

		return result;
	}

	// Subclasses may override this to add groups. As written, the first group holds three
	// per-second counters and the second holds one average in microseconds.
	protected void addTelemetryMetadata(MetaDataImpl result)
	{
		result.startTelemetryGroup(REQUESTS_GROUP, true);
		result.addCustomTelemetry(COMPLETED_NAME, Unit.PER_SECOND, 0, COMPLETED_TELEMETRY_ID, true);
		result.addCustomTelemetry(HTTP_ERRORS_NAME, Unit.PER_SECOND, 0, HTTP_ERROR_TELEMETRY_ID, true);
		result.addCustomTelemetry(EXCEPTIONS_NAME, Unit.PER_SECOND, 0, EXCEPTION_TELEMETRY_ID, true);
		
		result.startTelemetryGroup(AVERAGE_DURATION_NAME);
        result.addCustomTelemetry(AVERAGE_DURATION_NAME, Unit.MICROSECONDS, 0, "at", true);
	}

	// Builds the hook table for the running JDK. legacy is true only when neither recent-JDK flag
	// holds. It switches the HttpClient creation handler to urlNewPrev, trims the exit argument
	// lists, picks followRedirect over followRedirect0, and adds the extra table at the end.
	public InterceptionMethod[] getInterceptionMethods()
	{
		boolean legacy = !RuntimeFlags.isRecentJdk() && !RuntimeFlags.isRecentJdkUpdate();

		String urlCreateMethod = "urlNew";
		// These exit indices point into the descriptors below. For HttpClient.New(URL, Proxy, int,
		// boolean, HttpURLConnection), 0 is the URL and 4 the connection. For
		// HttpsClient.New(SSLSocketFactory, URL, HostnameVerifier, Proxy, boolean, int,
		// HttpURLConnection), 1 is the URL and 6 the connection.
		int[] httpExitArgs = new int[] { 0, 4 };
		int[] httpsExitArgs = new int[] { 1, 6 };

		if (legacy)
		{
			urlCreateMethod = "urlNewPrev";
			// With legacy set, only the URL index is passed on exit: 0 for HTTP and 1 for HTTPS.
			httpExitArgs = new int[] { 0 };
			httpsExitArgs = new int[] { 1 };
		}

		// Always included in the result. The JDK entries cover request creation for redirects and
		// authentication, and the Jersey and CXF entries cover async dispatch.
		InterceptionMethod[] baseMethods = new InterceptionMethod[]
		{
			/*
			 * java.net.http
			 */
			new InterceptionDefinition("jdk.internal.net.http.MultiExchange", "<init>", "(Ljava/net/http/HttpRequest;Ljdk/internal/net/http/HttpRequestImpl;Ljdk/internal/net/http/HttpClientImpl;Ljava/net/http/HttpResponse$BodyHandler;Ljava/net/http/HttpResponse$PushPromiseHandler;Ljava/security/AccessControlContext;)V", 14336).handler("javaMultiExchangeInit").setEnterParameterIndices(new int[] { 0, 1 }),
			new InterceptionDefinition("jdk/internal/net/http/HttpRequestImpl", "newInstanceForRedirection", "(Ljava/net/URI;Ljava/lang/String;Ljdk/internal/net/http/HttpRequestImpl;)Ljdk/internal/net/http/HttpRequestImpl;", 5120).handler("javaNewRequest").setExitParameterIndices(new int[] { 2 }),
			new InterceptionDefinition("jdk/internal/net/http/HttpRequestImpl", "newInstanceForRedirection", "(Ljava/net/URI;Ljava/lang/String;Ljdk/internal/net/http/HttpRequestImpl;Z)Ljdk/internal/net/http/HttpRequestImpl;", 5120).handler("javaNewRequest").setExitParameterIndices(new int[] { 2 }),
			new InterceptionDefinition("jdk/internal/net/http/HttpRequestImpl", "newInstanceForAuthentication", "(Ljdk/internal/net/http/HttpRequestImpl;)Ljdk/internal/net/http/HttpRequestImpl;", 5120).handler("javaNewRequest").setExitParameterIndices(new int[] { 0 }),
			
			/*
			 * HttpURLConnection
			 */
			new InterceptionDefinition(SUN_HTTP_CLIENT_CLASS, "New", "(Ljava/net/URL;Ljava/net/Proxy;IZLsun/net/www/protocol/http/HttpURLConnection;)Lsun/net/www/http/HttpClient;", 134217728).handler(urlCreateMethod).setEnterParameterIndices(new int[] { 0 }).setExitParameterIndices(httpExitArgs),
			new InterceptionDefinition(SUN_HTTPS_CLIENT_CLASS, "New", "(Ljavax/net/ssl/SSLSocketFactory;Ljava/net/URL;Ljavax/net/ssl/HostnameVerifier;Ljava/net/Proxy;ZILsun/net/www/protocol/http/HttpURLConnection;)Lsun/net/www/http/HttpClient;", 134217728).handler(urlCreateMethod).setEnterParameterIndices(new int[] { 1 }).setExitParameterIndices(httpsExitArgs),
			new InterceptionDefinition(IBM_HTTPS_CLIENT_CLASS, "a", "(Ljavax/net/ssl/SSLSocketFactory;Ljava/net/URL;Ljavax/net/ssl/HostnameVerifier;Ljava/net/Proxy;ZILsun/net/www/protocol/http/HttpURLConnection;)Lsun/net/www/http/HttpClient;", 134217728).handler(urlCreateMethod).setEnterParameterIndices(new int[] { 1 }).setExitParameterIndices(httpsExitArgs),
			
			/*
			 * JAXRS
			 */
			new InterceptionDefinition("org.glassfish.jersey.client.ClientRuntime", "createRunnableForAsyncProcessing", "(Lorg/glassfish/jersey/client/ClientRequest;Lorg/glassfish/jersey/client/ResponseCallback;)Ljava/lang/Runnable;", 268443648).handler("jerseyAsync").instanceFields(new String[] { "connector" }).priority(200),
			new InterceptionDefinition("org.glassfish.jersey.client.ClientRuntime", "submit", "(Ljava/util/concurrent/ExecutorService;Ljava/lang/Runnable;)Ljava/util/concurrent/Future;", 14336).handler("jerseyAsyncSubmit").instanceFields(new String[] { "connector" }).setEnterParameterIndices(new int[] { 1 }).withReplacedArg(1).priority(200),
			
			/*
			 * CXF HTTP client
			 */
			new InterceptionDefinition("org.apache.cxf.transport.http.URLConnectionHTTPConduit$URLConnectionWrappedOutputStream", "handleResponseAsync", "()V", 24576).handler("cxfHandleResponseAsync"),
		};

		// Client-level hooks: OkHttp call creation, response and listener callbacks, and header
		// writing for the HTTP/1 and HTTP/2 codecs. The table also covers java.net.http send and
		// sendAsync, plus HttpURLConnection keep-alive release, server close, redirect and
		// disconnect.
		InterceptionMethod[] clientMethods = new InterceptionMethod[]
		{
			/*
			 * OkHttp3
			 */
			new InterceptionDefinition("okhttp3/RealCall", "newRealCall", "(Lokhttp3/OkHttpClient;Lokhttp3/Request;Z)Lokhttp3/RealCall;", 0).handler("okNewCall").setEnterParameterIndices(new int[] { 1 }),
			new InterceptionDefinition("okhttp3/RealCall", "getResponseWithInterceptorChain", "()Lokhttp3/Response;", 1024).handler("okGetResponse"),
			new InterceptionDefinition("okhttp3/RealCall$Companion", "newRealCall", "(Lokhttp3/OkHttpClient;Lokhttp3/Request;Z)Lokhttp3/RealCall;", 0).handler("okNewCall").setEnterParameterIndices(new int[] { 1 }),
			new InterceptionDefinition("okhttp3/internal/connection/RealCall", "<init>", "(Lokhttp3/OkHttpClient;Lokhttp3/Request;Z)V", 16384).handler("okInitCall").setEnterParameterIndices(new int[] { 1 }),
			new InterceptionDefinition("okhttp3/internal/connection/RealCall", "getResponseWithInterceptorChain$okhttp", "()Lokhttp3/Response;", 1024).handler("okGetResponse"),
			
			new InterceptionDefinition(OKHTTP_EVENT_LISTENER_CLASS, "callStart", "(Lokhttp3/Call;)V", 6144).handler("okCallStart"),
			new InterceptionDefinition(OKHTTP_EVENT_LISTENER_CLASS, "responseHeadersEnd", "(Lokhttp3/Call;Lokhttp3/Response;)V", 6144).handler("okCallResponse").setEnterParameterIndices(new int[] { 1 }),
			new InterceptionDefinition(OKHTTP_EVENT_LISTENER_CLASS, "callEnd", "(Lokhttp3/Call;)V", 6144).handler("okCallEnd"),
			new InterceptionDefinition(OKHTTP_EVENT_LISTENER_CLASS, "callFailed", "(Lokhttp3/Call;Ljava/io/IOException;)V", 6144).handler("okCallFailed").setEnterParameterIndices(new int[] { 1 }),
			new InterceptionDefinition(OKHTTP_EVENT_LISTENER_CLASS, "requestHeadersStart", "(Lokhttp3/Call;)V", 6144).handler("okHeaderStart"),
			
			new InterceptionDefinition("okhttp3.internal.http1.Http1Codec", "writeRequest", "(Lokhttp3/Headers;Ljava/lang/String;)V", 6144).handler("okWriteHeaders").setEnterParameterIndices(new int[] { 0 }).withReplacedArg(0),
			new InterceptionDefinition("okhttp3.internal.http2.Http2Codec", "http2HeadersList", "(Lokhttp3/Request;)Ljava/util/List;", 5120).handler("okHttp2Headers"),
			new InterceptionDefinition("okhttp3.internal.http1.Http1ExchangeCodec", "writeRequest", "(Lokhttp3/Headers;Ljava/lang/String;)V", 6144).handler("okWriteHeaders").setEnterParameterIndices(new int[] { 0 }).withReplacedArg(0),
			new InterceptionDefinition("okhttp3.internal.http2.Http2ExchangeCodec", "http2HeadersList", "(Lokhttp3/Request;)Ljava/util/List;", 5120).handler("okHttp2Headers"),
			new InterceptionDefinition("okhttp3.internal.http2.Http2ExchangeCodec$Companion", "http2HeadersList", "(Lokhttp3/Request;)Ljava/util/List;", 5120).handler("okHttp2Headers"),
			
			/*
			 * java.net.http
			 */
			new InterceptionDefinition("jdk.internal.net.http.HttpClientImpl", "sendAsync", "(Ljava/net/http/HttpRequest;Ljava/net/http/HttpResponse$BodyHandler;Ljava/net/http/HttpResponse$PushPromiseHandler;Ljava/util/concurrent/Executor;)Ljava/util/concurrent/CompletableFuture;", 268443648).handler("javaSendAsync").setEnterParameterIndices(new int[] { 0, 1 }).withReplacedArg(1),
			new InterceptionDefinition("jdk.internal.net.http.HttpClientImpl", "send", "(Ljava/net/http/HttpRequest;Ljava/net/http/HttpResponse$BodyHandler;)Ljava/net/http/HttpResponse;", 8192).handler("javaSend").setEnterParameterIndices(new int[] { 0, 1 }).withReplacedArg(1),

			/*
			 * HttpURLConnection
			 */
			new InterceptionDefinition(SUN_HTTPS_CLIENT_CLASS, "putInKeepAliveCache", "()V", 14336).handler("urlFinished"),
			new InterceptionDefinition(IBM_HTTPS_CLIENT_CLASS, "putInKeepAliveCache", "()V", 14336).handler("urlFinished"),
			new InterceptionDefinition(SUN_HTTP_CLIENT_CLASS, "putInKeepAliveCache", "()V", 14336).handler("urlFinished"),
			new InterceptionDefinition(SUN_HTTP_CLIENT_CLASS, "closeServer", "()V", 14336).handler("urlFinished"),
			new InterceptionDefinition(SUN_HTTP_URL_CONNECTION_CLASS, !legacy ? "followRedirect0" : "followRedirect", !legacy ? "(Ljava/lang/String;ILjava/net/URL;)Z" : "()Z", 16640).handler("urlRedirect"),
			new InterceptionDefinition(SUN_HTTP_URL_CONNECTION_CLASS, "disconnect", "()V", 16640).handler("urlDisconnect"),
		};
		
		// Both arrays are joined with combine; the legacy block below appends a third array to
		// this result.
		InterceptionMethod[] result = combine(clientMethods, baseMethods);
		
		// The legacy block is added on older JDKs, or on a newer one when ProbeSettings asks for
		// legacy URL interception.
		if (legacy || ProbeSettings.isLegacyUrlInterceptionEnabled())
		{
			// The first class name is kept only when the JDK check on the next line passes;
			// otherwise the sun.net delegate HTTPS connection class is hooked.
			String httpsClient = "com/ibm/net/ssl/www2/protocol/https/d";
			if (!RuntimeFlags.isIbmJdk())
			{
				httpsClient = "sun.net.www.protocol.https.AbstractDelegateHttpsURLConnection";
			}

			// Legacy hooks: the older HttpClient and HttpsClient factories without a connection
			// parameter, plus the outer connection-setup methods of both the HTTP and HTTPS
			// connection classes, all routed to urlNewPrevOuter.
			InterceptionMethod[] result2 = new InterceptionMethod[]
			{
				new InterceptionDefinition(SUN_HTTP_CLIENT_CLASS, "New", "(Ljava/net/URL;Ljava/net/Proxy;IZ)Lsun/net/www/http/HttpClient;", 134217728).handler("urlNewPrev").setEnterParameterIndices(new int[] { 0 }).setExitParameterIndices(new int[] { 0 }),
				new InterceptionDefinition(SUN_HTTPS_CLIENT_CLASS, "New", "(Ljavax/net/ssl/SSLSocketFactory;Ljava/net/URL;Ljavax/net/ssl/HostnameVerifier;Ljava/net/Proxy;ZI)Lsun/net/www/http/HttpClient;", 134217728).handler("urlNewPrev").setEnterParameterIndices(new int[] { 1 }).setExitParameterIndices(new int[] { 1 }),
				new InterceptionDefinition(IBM_HTTPS_CLIENT_CLASS, "a", "(Ljavax/net/ssl/SSLSocketFactory;Ljava/net/URL;Ljavax/net/ssl/HostnameVerifier;Ljava/net/Proxy;ZI)Lsun/net/www/http/HttpClient;", 134217728).handler("urlNewPrev").setEnterParameterIndices(new int[] { 1 }).setExitParameterIndices(new int[] { 1 }),
				new InterceptionDefinition(SUN_HTTP_URL_CONNECTION_CLASS, "getNewHttpClient", "(Ljava/net/URL;Ljava/net/Proxy;I)Lsun/net/www/http/HttpClient;", 24832).handler("urlNewPrevOuter"),
				new InterceptionDefinition(SUN_HTTP_URL_CONNECTION_CLASS, "getNewHttpClient", "(Ljava/net/URL;Ljava/net/Proxy;IZ)Lsun/net/www/http/HttpClient;", 24832).handler("urlNewPrevOuter"),
				new InterceptionDefinition(SUN_HTTP_URL_CONNECTION_CLASS, "setNewClient", "(Ljava/net/URL;Z)V", 24832).handler("urlNewPrevOuter"),
				new InterceptionDefinition(SUN_HTTP_URL_CONNECTION_CLASS, "proxiedConnect", "(Ljava/net/URL;Ljava/lang/String;IZ)V", 24832).handler("urlNewPrevOuter"),
				new InterceptionDefinition(httpsClient, "getNewHttpClient", "(Ljava/net/URL;Ljava/net/Proxy;I)Lsun/net/www/http/HttpClient;", 24832).handler("urlNewPrevOuter"),
				new InterceptionDefinition(httpsClient, "getNewHttpClient", "(Ljava/net/URL;Ljava/net/Proxy;IZ)Lsun/net/www/http/HttpClient;", 24832).handler("urlNewPrevOuter"),
				new InterceptionDefinition(httpsClient, "setNewClient", "(Ljava/net/URL;Z)V", 24832).handler("urlNewPrevOuter"),
				new InterceptionDefinition(httpsClient, "proxiedConnect", "(Ljava/net/URL;Ljava/lang/String;IZ)V", 24832).handler("urlNewPrevOuter"),
			};

			result = combine(result, result2);
		}

		return result;
	}

    // Merely calling this allocates the thread's state if it does not exist yet.
    public static ThreadState getThreadState()
	{
    	return threadState.get();
    }

	// Forwards to both sub-probes first, then to the base class.
	@Override
	public void setRecording(boolean recordingActive, boolean tracking, boolean eventRecordingActive)
	{
		urlConnectionProbe.setRecording(recordingActive, tracking, eventRecordingActive);
		httpClientProbe.setRecording(recordingActive, tracking, eventRecordingActive);
		
		super.setRecording(recordingActive, tracking, eventRecordingActive);
	}

	// Writes the top RequestContext's call-site string into headerHolder. Nothing happens when n
	// is null, remote tracking is off, the top entry is not a RequestContext, or it has no call
	// site.
	public void injectRemoteHeader(Class clazz, Object parent, Object n, Object headerHolder)
	{
		if (n != null)
		{
			if (isRemoteTracking())
			{
				ThreadState threadState = getThreadState();
				Object cs = threadState.contextStack.peek();
				if (cs instanceof RequestContext)
				{
					RequestContext rc = (RequestContext) cs;
					if (rc.callSite != null)
					{
						String cs2 = rc.callSite.getRemoteStringInAgent();
		            	threadState.setHeader(headerHolder, headerName, cs2);
		        	}
				}
			}
        }
	}
	
    // While a synchronous send is active on this thread, the async path is skipped and hb is
    // returned unchanged, so the outer send owns the only context-stack entry.
    public Object beginSendAsync(Class nr, Object ihi, Object request, Object hb, Class returnType)
	{
		ThreadState threadState = getThreadState();
		if (!threadState.inSyncSend)
		{
			return startRequest(nr, "sendAsync", request, hb, threadState);
		}
		return hb;
	}

	// Pops the entry that beginSendAsync pushed; skipping this pop would leave a stale
	// RequestContext for later peeks. The future is wrapped only to report errors, and a
	// successful result is not recorded here.
	public Object completeAsyncFuture(Object r, Class nr, Class request)
	{
		ThreadState threadState = getThreadState();
		if (!threadState.inSyncSend)
		{
			threadState.contextStack.pop();
			if (recording)
			{
				// The callback below captures requestPayload, so clearing currentPayload
				// afterwards does not detach it from the wrapped future.
				RequestPayload requestPayload = threadState.currentPayload;
				if (requestPayload != null)
				{
					r = TaskWrapper.getInstance().wrapFuture(r, new ResultCallback<Object>()
					{
						public void onResult(Object body, Object r) {}

						public void onError(Object body, Throwable re)
						{
		                    failRequest(re, requestPayload);
		                }
               
                    }, null);
                }
            }
			threadState.currentPayload = null;
        }
		return r;
	}

	// Error exit of the async start: undoes beginSendAsync's push and payload without reporting a
	// failure.
	public void abortRequest(Throwable e, Class nr)
	{
		ThreadState threadState = getThreadState();
		if (!threadState.inSyncSend)
		{
			threadState.contextStack.pop();
			threadState.currentPayload = null;
		}
	}

    // Sets inSyncSend before starting, so any async-send hook on this thread does nothing until
    // endSend or failSend clears the flag.
    public Object beginSend(Class nr, Object ihi, Object request, Object hb, Class returnType)
    {
        ThreadState threadState = getThreadState();
        threadState.inSyncSend = true;
        return startRequest(nr, "send", request, hb, threadState);
    }

	// Pops and clears unconditionally. The flag must be reset here because beginSendAsync,
	// completeAsyncFuture and abortRequest all check it.
	public void endSend(Object r, Class nr)
	{
		ThreadState threadState = getThreadState();
		threadState.inSyncSend = false;
		threadState.contextStack.pop();
		threadState.currentPayload = null;
	}

	// Only a payload not marked ABORTED_CODE is failed here. For example, a body-handler failure
	// first sets -100 through completionHandler, and the exception that then reaches this method
	// is not reported again.
	public void failSend(Throwable t, Class nr)
	{
		ThreadState threadState = getThreadState();
		threadState.inSyncSend = false;
		threadState.contextStack.pop();
		
		if (recording)
		{
			RequestPayload requestPayload = threadState.currentPayload;
            if (requestPayload != null && requestPayload.getStatusCode() != RequestPayload.ABORTED_CODE)
            {
                failRequest(t, requestPayload);
            }
        }
			
		threadState.currentPayload = null;
	}

	// Builds a RequestContext for remote tracking and, when recording, a payload whose
	// body-handler wrapper reports completion. The finally block always pushes requestContext,
	// even when it is null or an exception escapes, so each caller's matching exit hook can pop
	// exactly one entry.
	private Object startRequest(Class nr, String mn, Object ihi, Object bodyHandler, ThreadState threadState)
	{
		RequestContext requestContext = null;

		try
		{
			AsyncCallSite asyncCallSite = threadState.asyncCallSite;
			URI uri = null;
			
			// handleRemote stays true when URI tracking is off or no URI can be read, so the
			// context is still built.
			boolean handleRemote = true;
			
			if (isRemoteTrackingUpdatePossible())
			{
				if (isUriTrackingEnabled())
				{
					uri = HttpBridgeFactory.getUri(ihi);
					if (uri != null)
					{
						handleRemote = shouldRecordRequest(threadState, false, uri.toString());
					}
				}
				
				if (handleRemote)
				{
					requestContext = new RequestContext();
					// An async site with id 0 leaves callSite null, and no header can be written
					// for this request.
					if (asyncCallSite != null)
					{
						if (asyncCallSite.getId() != 0)
						{
							requestContext.callSite = asyncCallSite;
							requestContext.fromRemote = true;
						}
					}
					else
					{
						// Without an async site, a call site from an enclosing RequestContext is
						// reused. Otherwise a new call site is entered for nr's class name and
						// method name mn.
						Object cs = threadState.contextStack.peek();
						if (cs instanceof RequestContext)
						{
							CallSite contextCallSite = ((RequestContext) cs).callSite;
							if (contextCallSite != null)
							{
								requestContext.callSite = contextCallSite;
								requestContext.fromRemote = true;
							}
							else
							{
								requestContext.setCallSite(threadState.threadManager.enterCallSite(nr.getName(), mn, true));
							}
						}
						else
						{
							requestContext.setCallSite(threadState.threadManager.enterCallSite(nr.getName(), mn, true));
						}
					}
				}
			}
			
			// Even on this early return, the finally block still pushes the context.
			if (!recording)
			{
            	return bodyHandler;
            }

			// The URI is read here only if the remote branch did not already read it.
			if (uri == null)
			{
				uri = HttpBridgeFactory.getUri(ihi);
	        }
			
			if (uri == null)
			{
	            return bodyHandler;
	        }
			
			String name = resolveUriRequestName(threadState, true, uri);
			if (name == null) /* The request should not be recorded */
			{
	        	return bodyHandler;
	        }

			// The full URI is kept only when subclasses record URL names, and the path read from
			// the request goes in as the payload data.
			String urlString = isUrlNameRecorded() ? uri.toString() : null;
			RequestPayload payload = createRequestPayload(name, urlString, HttpBridgeFactory.getPath(ihi));
			// Links the payload to the thread's async site, which may be null.
			threadState.threadManager.fillAsync(asyncCallSite, payload, 32768);
			// currentPayload lets failSend, completeAsyncFuture and the other exit hooks find this
			// payload on the same thread.
			threadState.currentPayload = payload;

			// Returns the wrapped body handler, carrying the payload, completionHandler and the
			// deferred-mode flag.
			return HttpBridgeFactory.wrapBody(bodyHandler, completionHandler, payload, isDeferredMode());
        }
		finally
		{
			threadState.contextStack.push(requestContext);
		}
	}
    
    // finishRequest always runs. The async time, the error text and the event are added only while
    // event recording is on.
    void failRequest(Throwable throwable, RequestPayload requestPayload)
    {
		finishRequest(requestPayload);

        if (eventRecording)
        {
			ZendeNoThreadManager.calculateAsyncTime(requestPayload);
            requestPayload.setError(throwable);
            reportRequestEvent(requestPayload, SEVERITY_ERROR);
        }
    }
    
    // Copies the first value of headerName from the builder's system headers onto target. The two
    // reflective methods are cached per thread on first use, looked up from nr and from the first
    // headers object seen, so later calls on that thread expect the same classes.
    public void copyRemoteHeaders(Object target, Class nr, Object builder)
    {
        if (isRemoteTracking())
        {   
            ThreadState threadState = getThreadState();
            if (threadState.systemHeadersBuilderMethod == null)
            {
            	threadState.systemHeadersBuilderMethod = MethodLookup.findDeclaredMethod(nr, "getSystemHeadersBuilder", new Class[] { });     
            }
            
            Object headers = threadState.systemHeadersBuilderMethod.invoke(builder);
            if (headers != null)
            {
            	if (threadState.headersMapMethod == null)
                {
                	threadState.headersMapMethod = MethodLookup.findDeclaredMethod(headers.getClass(), "map", new Class[] { });     
                }

            	Map headerMap = (Map) threadState.headersMapMethod.invoke(headers);
                if (headerMap != null)
                {
                	// Only the first value in the list is copied; an empty or missing list copies
                	// nothing.
                	List headerList = (List) headerMap.get(headerName);
                    if (headerList != null && headerList.size() > 0)
                    {
                    	String cs = (String) headerList.get(0);
                        if (cs != null)
                        {
                        	threadState.setHeader(target, headerName, cs);
                        }
                    }
                }
            }
        }
    }
    
    // Works in deferred mode only. When postHeader is set, the pending entry moves from the map
    // onto the thread, so registerConnection can file it again and failUrlRequest can find it.
    // Otherwise, when the connection's reuse field reads false, the pending request is finished
    // now.
    public void handleConnectionReuse(Class nr, Object connection)
    {
    	if (recording && isDeferredMode())
    	{
            ThreadState threadState = getThreadState();
            if (threadState.postHeader != null)
            {
            	PendingRequest pendingRequest = (PendingRequest) pendingRequests.remove(connection);
                if (pendingRequest != null)
                {
                	threadState.pendingRequest = pendingRequest;
                }
            }
            else
            {
                if (threadState.reuseField == null)
                {
                	// The reuse field is looked up once per thread, from the first nr seen.
                	threadState.reuseField = MethodLookup.findField(nr, "reuse");     
                }
                
                Boolean reuse = (Boolean) threadState.reuseField.get(connection);
                // A null reuse value, or true, leaves the entry in the map.
                if (reuse != null && !reuse)
                {
                	PendingRequest pendingRequest = (PendingRequest) pendingRequests.remove(connection);
	                if (pendingRequest != null)
	                {
	                    // The connection comes from a weak reference and may be null. In that case
	                    // finishConnectionRequest skips the method, and getResponseCode gives 0
	                    // when asked.
	                    finishConnectionRequest(threadState, (HttpURLConnection) pendingRequest.connectionRef.get(), pendingRequest.requestPayload);
	                }
                }
            }
    	}
    }

    // Uses the response code saved on the thread unless it is -10, the value markResponsePending
    // sets; in that case the code is read from the connection now. The method name is taken from
    // the connection when one is present, then timing is recorded with the thread's manager.
    private void finishConnectionRequest(ThreadState threadState, HttpURLConnection connection, RequestPayload requestPayload)
    {
    	int responseCode = threadState.responseCode;
        if (responseCode == -10)
        {
        	responseCode = getResponseCode(threadState, connection);
        }
        requestPayload.setStatusCode(responseCode);
        if (connection != null)
		{
			requestPayload.setMethod(connection.getRequestMethod());
		}

		recordRequestTiming(threadState.threadManager, requestPayload);
    }

	// Reads HttpURLConnection's responseCode field by reflection instead of calling
	// getResponseCode, caching the field per thread. A null connection or field value gives 0. For
	// example, a stored -1, meaning no valid response, also becomes 0.
	private static int getResponseCode(ThreadState threadState, HttpURLConnection connection)
	{
		int result = 0;
		if (connection != null)
		{
			if (threadState.responseCodeField == null)
        	{
            	threadState.responseCodeField = MethodLookup.findField(HttpURLConnection.class, "responseCode");
        	}
            Integer code = (Integer) threadState.responseCodeField.get(connection);
            if (code != null)
            {
            	result = code;
            	/*
            	 * See {@link HttpURLConnection#getResponseCode()}
            	 */
            	if (result == -1)
            	{
            		result = 0;
                }
            }
        }
		return result;
	}
    
    // In deferred mode the code is only saved on the thread for finishConnectionRequest. Otherwise
    // the RequestPayload filed under this connection is removed and finished at once.
    public void recordResponseCode(Class nr, Object connection)
    {
        if (recording)
        {
        	ThreadState threadState = getThreadState();

			int responseCode = getResponseCode(threadState, (HttpURLConnection) connection);
            
			if (isDeferredMode())
            {
            	// Record only the response code; the request is finished when the
                // HTTP client is released
                threadState.responseCode = responseCode;
            }
            else
            {
            	RequestPayload requestPayload = (RequestPayload) pendingRequests.remove(connection);
	            if (requestPayload != null)
                {
                	requestPayload.setStatusCode(responseCode);
                    finishConnectionRequest(threadState, (HttpURLConnection) connection, requestPayload);
                }
            }
        }
    }

    // Sets the sentinel -10, which makes finishConnectionRequest read the code from the connection
    // instead of using a stored one.
    public void markResponsePending(Class nr)
    {
    	ThreadState threadState = getThreadState();
	    threadState.responseCode = -10;
	}

    
    // Stores a header value, not a body. For a POST, the existing headerName value is read from
    // the connection's request headers, while any other method, or a missing value, stores EMPTY.
    // A non-null postHeader then sends startUrlRequest, failUrlRequest, registerConnection and
    // handleConnectionReuse down their POST branches.
    public void captureRequestBody(Class nr, Object connection0)
    {
        if (recording || tracking)
        {
            String s = EMPTY;
            
            HttpURLConnection connection = (HttpURLConnection) connection0;
			String method = connection.getRequestMethod();
            if (method.equals("POST"))
            {
	            ThreadState threadState = getThreadState();

				Object headerField = threadState.getRequestHeaders(connection);
                if (headerField != null)
                {
                	Object cs = readRemoteValue(threadState, headerField);
                    if (cs instanceof String)
                    {
                    	s = (String) cs;
                    }
                }
            }
            getThreadState().postHeader = s;
        }
    }
    
    // Ends the POST branch for this thread by clearing both postHeader and the moved
    // PendingRequest; it does nothing when postHeader is already null.
    public void clearRequestBody(Class nr)
    {
    	ThreadState threadState = getThreadState();
        if (threadState.postHeader != null)
        {
        	threadState.postHeader = null;
        	threadState.pendingRequest = null;
        }
    }

    // Creates currentPayload for a non-POST HttpURLConnection request, fetching the thread state
    // when none is passed. Naming falls back to UrlNameResolver when URL tracking is off or the
    // subclass resolver throws, and a null name means no payload.
    private void startUrlRequest(URL u, ThreadState threadState)
    {
    	if (recording)
    	{
			if (threadState == null)
        	{
				threadState = getThreadState();
        	}
    		
    		if (threadState.postHeader != null)
    		{
    			// POST requests are handled separately
    			return;
    		}
        	
    		String s = null;

            String name;
            if (isUrlTrackingEnabled())
			{
				try
				{
					// The URL string is kept in currentUrl, for registerConnection's filter, only
					// when URI tracking and tracking are both on.
					s = u.toString();
	                if (isUriTrackingEnabled() && tracking)
					{
	                	threadState.currentUrl = s;
	                }
	                name = resolveUrlRequestName(threadState, false, s, u);
				}
				catch (Throwable t)
				{
	                // Resolver errors are printed only when debugging user scripts, and they never
	                // stop the request.
	                if (isDebugUserScripts())
					{
	                	t.printStackTrace();
	                }

					name = UrlNameResolver.urlToName(u);
	            }
			}
            else
			{
				name = UrlNameResolver.urlToName(u);
	        }
			
			if (name != null)
			{
            	// The URL string is stored in the payload only when URL names are recorded and
            	// event recording is on; otherwise s is reset to null even if it was computed
            	// above.
            	if (isUrlNameRecorded() && eventRecording)
				{
					if (s == null)
					{
	                    s = u.toString();
	                    if (isUriTrackingEnabled() && tracking)
						{
	                    	threadState.currentUrl = s;
	                    }
	                }
	            }
				else
				{
					s = null;
	            }

				// The third argument is the literal "GET". When the connection is still reachable,
				// finishConnectionRequest later calls setMethod with its real request method.
				RequestPayload requestPayload = createRequestPayload(name, s, "GET");
				
				threadState.currentPayload = requestPayload;
	            threadState.threadManager.fillAsync(threadState.asyncCallSite, requestPayload, 32768);
	        }
        }
	}
    
    // For a POST, the payload comes from the PendingRequest moved onto the thread; otherwise it
    // comes from currentPayload. currentPayload is cleared before the failure is reported.
    private void failUrlRequest(Throwable e, ThreadState threadState)
    {
    	if (recording)
    	{
			if (threadState == null)
        	{
				threadState = getThreadState();
        	}

			RequestPayload requestPayload = null;
			if (threadState.postHeader != null)
        	{
				PendingRequest pendingRequest = threadState.pendingRequest;
				if (pendingRequest != null)
            	{
                	requestPayload = pendingRequest.requestPayload;
            	}
        	}
        	else
        	{
				requestPayload = threadState.currentPayload;
        	}
        	
        	if (requestPayload != null)
        	{
        		threadState.currentPayload = null;
        		failRequest(e, requestPayload);
        	}
        }
    }
    
    // First files the thread's payload for later: in deferred mode under key, as a PendingRequest
    // holding the connection weakly, and otherwise under the connection itself as a bare
    // RequestPayload. Then, when a remote-tracking update is possible, it writes or adds the
    // call-site header.
    private void registerConnection(Object key, Class nr, URL u, HttpURLConnection connection, ThreadState threadState)
    {
    	if (recording)
    	{
			if (threadState == null)
        	{
				threadState = getThreadState();
        	}
        	
			if (isDeferredMode())
        	{
            	if (threadState.postHeader != null)
            	{
            		PendingRequest pendingRequest = threadState.pendingRequest;
                	if (pendingRequest != null)
                	{
                    	pendingRequests.put(key, pendingRequest);
                	}
                }
            	else
            	{
            		RequestPayload requestPayload = threadState.currentPayload;
                    if (requestPayload != null)
                    {
                    	// The payload moves into the map and currentPayload is cleared, so a later
                    	// failUrlRequest on this thread finds nothing to fail.
                    	threadState.currentPayload = null;
                        pendingRequests.put(key, new PendingRequest(requestPayload, connection));
                    }
                }
            }
        	else
        	{
        		RequestPayload requestPayload = threadState.currentPayload;
                if (requestPayload != null)
                {
                	threadState.currentPayload = null;
            		pendingRequests.put(connection, requestPayload);
            	}
            }
        }

    	if (isRemoteTrackingUpdatePossible())
    	{
			if (threadState == null)
        	{
				threadState = getThreadState();
        	}

			if (threadState.postHeader != null)
        	{
				// For POST requests, only a header value that was already present is written back
				String s = threadState.postHeader;
            	// EMPTY is the constant captureRequestBody stores when no value was read, so only
            	// a value actually read is written back with set.
            	if (s != EMPTY)
				{
					writeRemoteHeader(connection, threadState, s);
	            }
			}
        	else
        	{
            	boolean handleRemote = true;
            	
    			// currentUrl is consumed here. When startUrlRequest did not save it, the URL is
    			// converted again for the filter.
    			if (isUriTrackingEnabled())
    			{
    				String urlString = threadState.currentUrl;
            		if (urlString == null)
            		{
            			urlString = u.toString();
                	}
            		else
            		{
            			threadState.currentUrl = null;
                	}
            		
            		handleRemote = shouldRecordRequest(threadState, true, urlString);
                }
            	
                if (handleRemote)
                {
					// If the stack top is a RequestContext, its call site is written with set and
					// nothing else is tried; a RequestContext without a call site writes nothing.
					Object cs = threadState.contextStack.peek();
					if (cs instanceof RequestContext)
					{
						CallSite callSite = ((RequestContext) cs).callSite;
						if (callSite != null)
						{
							String cs2 = callSite.getRemoteStringInAgent();
							writeRemoteHeader(connection, threadState, cs2);
						}
					}
        			else
        			{
            			// Without a RequestContext, an existing header value is left alone. Only
            			// when none is present is one added, from the async site or from a newly
            			// entered call site named "New", and a call site with id 0 adds nothing.
            			Object headerField = threadState.getRequestHeaders(connection);
                		if (headerField != null)
                		{
                			Object cs2 = readRemoteValue(threadState, headerField);
                    		if (cs2 == null)
                    		{
                        		CallSite callSite;
								if (threadState.asyncCallSite != null)
                            	{
                            		callSite = threadState.asyncCallSite;
                            	}
                            	else
                            	{
                            		callSite = threadState.threadManager.enterCallSite(nr.getName(), "New", true);
                            	}

								if (callSite != null && callSite.getId() != 0)
								{
									// The add method is cached per thread, from the class of the
									// first header object seen.
									if (threadState.addHeaderMethod == null)
									{
                            			threadState.addHeaderMethod = MethodLookup.findMethod(headerField.getClass(), "add", String.class, String.class);
	                    			}
                        			threadState.addHeaderMethod.invoke(headerField, headerName, callSite.getRemoteStringInAgent());
                        		}
                        	}
                		}
        			}
                }
        	}
        }
	}
    
    // Calls findValue(headerName) on the headers object, caching that method per thread on first
    // use.
    private Object readRemoteValue(ThreadState threadState, Object headerField)
    {
    	if (threadState.findValueMethod == null)
        {
        	threadState.findValueMethod = MethodLookup.findMethod(headerField.getClass(), "findValue", String.class);
    	}
    	return threadState.findValueMethod.invoke(headerField, headerName);
	}
    
    // Replaces any existing value through set, and does nothing when the connection has no header
    // object.
    private void writeRemoteHeader(HttpURLConnection connection, ThreadState threadState, String remoteValue)
    {
    	Object headerField = threadState.getRequestHeaders(connection);
        if (headerField != null)
        {
        	if (threadState.setHeaderMethod == null)
        	{
            	threadState.setHeaderMethod = MethodLookup.findMethod(headerField.getClass(), "set", String.class, String.class);
        	}
            threadState.setHeaderMethod.invoke(headerField, headerName, remoteValue);
        }
    }
    
    // These three entry points pass a null thread state, so each helper fetches it itself.
    public void beginUrlConnect(Class nr, Object connection, URL u)
    {
    	startUrlRequest(u, null);
    }
    
    public void failUrlConnect(Throwable e, Class nr, URL u, HttpURLConnection connection)
    {
    	failUrlRequest(e, null);
    }

	public void registerUrlConnect(Object result, Class nr, URL u, HttpURLConnection connection)
	{
    	registerConnection(result, nr, u, connection, null);
	}
    
    // Works only when not in deferred mode. HttpURLConnection reports a 404 as
    // FileNotFoundException, so such a request is finished with its status. An IOException
    // starting "Server returned HTTP" is treated the same way, and any other exception fails the
    // request.
    public void failConnection(Throwable e, Class nr, HttpURLConnection connection)
    {
    	if (recording && !isDeferredMode())
		{
			RequestPayload requestPayload = (RequestPayload) pendingRequests.remove(connection);
			if (requestPayload != null)
            {
                // HTTP error responses finish the request normally
                if ((e instanceof FileNotFoundException)
					|| (e instanceof IOException && e.getMessage() != null && e.getMessage().startsWith("Server returned HTTP")))
				{
					finishConnectionRequest(getThreadState(), connection, requestPayload);
                }
                else
                {
	                failRequest(e, requestPayload); 
                }
            }
        }
    }
    
    // Normal end of a non-deferred connection. A connection whose payload recordResponseCode
    // already removed has no entry left and is skipped.
    public void finishConnection(Class nr, HttpURLConnection connection)
	{
		if (recording && !isDeferredMode())
		{
			ThreadState threadState = getThreadState();
			
	        RequestPayload requestPayload = (RequestPayload) pendingRequests.remove(connection);
            if (requestPayload != null)
            {
               finishConnectionRequest(threadState, connection, requestPayload);
            }
        }
    }

	// Set only while recording or tracking; enterUrlConnect and exitUrlConnectRegister act only
	// when it is non-null. clearCurrentConnection resets it regardless of mode.
	public void setCurrentConnection(Class nr, Object connection)
	{
    	if (recording || tracking)
        {
            getThreadState().currentConnection = (HttpURLConnection) connection;
        }
	}

	public void clearCurrentConnection(Class nr)
	{
		getThreadState().currentConnection = null;
	}

    // Counts nested connect calls, and only the outermost one starts a request. For example, an
    // outer connect method calling an inner one moves depth from 0 to 1 to 2, and only the first
    // step calls startUrlRequest.
    public void enterUrlConnect(Class nr, Object connection, URL u)
    {
        if (recording || tracking)
        {
            ThreadState threadState = getThreadState();
            // Depth is counted only while recording or tracking. The exit hooks check for zero, so
            // an enter that skipped counting cannot drive the depth negative.
            if (threadState.connectDepth++ == 0 && threadState.currentConnection != null)
            {
                startUrlRequest(u, threadState);
            }
        }
    }

    // Exception exit: when the outermost level unwinds with a current connection, the thread's
    // request is failed with e.
    public void exitUrlConnect(Throwable e, Class nr, URL u)
    { 
        ThreadState threadState = getThreadState();
        if (threadState.connectDepth > 0)
		{
			--threadState.connectDepth;
            if (threadState.connectDepth == 0 && threadState.currentConnection != null)
            {
                failUrlRequest(e, null);
            }
        }
    }

    // Normal exit: at the outermost level, the returned result is registered together with the
    // current connection.
    public void exitUrlConnectRegister(Object result, Class nr, URL u)
    {
        ThreadState threadState = getThreadState();
        if (threadState.connectDepth > 0)
		{
			--threadState.connectDepth;
            if (threadState.connectDepth == 0)
            {
                HttpURLConnection connection = threadState.currentConnection;
                if (connection != null)
				{
					registerConnection(result, nr, u, connection, threadState);
                }
            }
        }
    }

	// The input and output hooks both go through captureAndStartRequest.
	public void recordInputValue(Class nr, Object target, Object contextObject)
	{
		captureAndStartRequest(nr, contextObject);
	}

	// Reads a URI from the context object. With recording on and a non-null resolved name, it
	// creates currentPayload, using the method the invoker reads or "<unknown>". currentUrl is set
	// whenever a URI was read, including in tracking-only mode.
	private void captureAndStartRequest(Class nr, Object contextObject)
	{
		if (contextObject != null)
		{
			boolean recordingActive = recording;
			// && binds tighter, so this is true when recording, or when tracking with URI tracking
			// enabled.
			if (recordingActive || tracking && isUriTrackingEnabled())
			{
				ThreadState threadState = getThreadState();
				Object uriObject = threadState.readUri(contextObject);
				
				if (uriObject != null)
				{
					String uri = uriObject.toString();
					if (recordingActive)
					{
						String name = resolveRequestName(threadState, false, uri);
						if (name != null)
						{
							Object methodObject = ((HttpInvoker) threadState.getInvoker(nr, false)).readValue(false, contextObject);
						    String data = methodObject == null ? "<unknown>" : methodObject.toString();
						    String urlString = isUrlNameRecorded() ? uri : null;
					
							threadState.currentPayload = createRequestPayload(name, urlString, data);
						}
					}
					threadState.currentUrl = uri;
				}
			}
        }
	}

	// The error exit only clears currentPayload, and no failure is reported for it.
	public void failRequestOnError(Throwable throwable, Class nr)
	{
		clearPendingRequest();		
	}
	
	private void clearPendingRequest()
	{
		getThreadState().currentPayload = null;
	}

	// Takes and clears currentPayload and currentUrl before invoking, so they are gone even if the
	// invoker throws. The invoker runs only with a result plus either a payload or a possible
	// remote-tracking update. An IllegalArgumentException leads to one retry with the alternative
	// invoker, whose own exceptions propagate.
	public void invokeFinishHook(Object result, Class nr) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException
	{
		ThreadState threadState = getThreadState();
    	RequestPayload requestPayload = threadState.currentPayload;
        String uri = threadState.currentUrl;
        threadState.currentPayload = null;
        threadState.currentUrl = null;
   		
    	if (result != null && (requestPayload != null || isRemoteTrackingUpdatePossible()))
        {
    		try
    		{
    			((HttpInvoker) threadState.getInvoker(nr, false)).invoke(false, result, nr, requestPayload, uri);
    		}
    		catch (IllegalArgumentException iae)
    		{
    			// Retry with the alternative invoker
    			((HttpInvoker) threadState.getInvoker(nr, true)).invoke(true, result, nr, requestPayload, uri);
    		}
        }
	}

	
    public void recordOutputValue(Class nr, Object target, Object contextObject)
    {
        captureAndStartRequest(nr, contextObject);
    }
    
    public void clearPendingOnly(Class commons4Version)
    {
        clearPendingRequest();
    }

	// Like invokeFinishHook, except that the invoker may return a replacement result. Any
	// Throwable goes to ProbeHandler and the original result is returned, and no alternative
	// invoker is tried.
	public Object dispatchInvocationResult(Class nr, Object result)
	{
		ThreadState threadState = getThreadState();
		RequestPayload requestPayload = threadState.currentPayload;
        String urlString = threadState.currentUrl;
        
        threadState.currentPayload = null;
        threadState.currentUrl = null;

        if (result != null && (requestPayload != null || isRemoteTrackingUpdatePossible()))
        {
            try
            {
            	return ((HttpInvoker) threadState.getInvoker(nr, false)).invokeForResult(result, nr, requestPayload, urlString);
            }
            catch (Throwable t)
            {
                ProbeHandler.handleThrowable(t);
                return result;
            }
        }
        else
        {
            return result;
        }
	}
	
	// Links an existing payload to the thread's async site. It then replaces the accessor's data
	// slot, which holds a URI string when one is filtered on, with the call site for the header.
	// It uses the async site if its id is not 0, else the top RequestContext's call site, else a
	// newly entered copy named "callStart". A filtered-out request gets null.
	public void propagateAsyncPayload(Class nr, PayloadAccessor payloadAccessor)
	{
		ThreadState threadState = null;
		RequestPayload requestPayload = (RequestPayload) payloadAccessor.__ejt_getPayload();
		if (requestPayload != null)
        {
			threadState = getThreadState();
			threadState.threadManager.fillAsync(threadState.asyncCallSite, requestPayload, 32768);
        }

		if (isRemoteTracking())
        {
			if (threadState == null)
			{
				threadState = getThreadState();
			}

            boolean handleRemote = true;
            if (isUriTrackingEnabled())
			{
		    	Object contextObject = payloadAccessor.__ejt_getData();
				if (contextObject instanceof String)
				{
			    	handleRemote = shouldRecordRequest(threadState, false, (String) contextObject);
				}
            }

			if (handleRemote)
            {
				AsyncCallSite current = threadState.asyncCallSite;
	            // An async site with id 0 leaves the data slot as it was.
	            if (current != null)
				{
	                if (current.getId() != 0)
					{
						payloadAccessor.__ejt_setData(current);
					}
	            }
	            else
				{
	            	Object cs = threadState.contextStack.peek();
					if (cs instanceof RequestContext)
					{
						payloadAccessor.__ejt_setData(((RequestContext) cs).callSite);
					}
					else
					{
						CallSite remote = threadState.threadManager.enterCallSite(nr.getName(), "callStart", true);
						if (remote != null)
						{
							remote = new CallSite(remote);
						}
						payloadAccessor.__ejt_setData(remote);
					}
	            }
            }
			else
			{
				payloadAccessor.__ejt_setData(null);
            }
        }
	}

	// Error counterpart of completePendingRequest: fails and clears currentPayload if one is set.
	public void failPendingRequest(Throwable t, Class nr)
	{
		ThreadState threadState = getThreadState();
		RequestPayload requestPayload = threadState.currentPayload;
		if (requestPayload != null)
		{
			threadState.currentPayload = null;
			failRequest(t, requestPayload);
		}
	}

	// Finishes currentPayload, taking the status from r when readStatusCode yields an Integer. A
	// null r records timing with the status left as it was.
	public void completePendingRequest(Object r, Class nr)
	{
		ThreadState threadState = getThreadState();
		RequestPayload requestPayload = threadState.currentPayload;
		if (requestPayload != null)
		{
			threadState.currentPayload = null;
			if (r != null)
			{
				setStatusFromValue(r, requestPayload, threadState);
            }
            recordRequestTiming(threadState.threadManager, requestPayload);
        }
	}

	// Null r does nothing. In deferred mode only the status is copied now, and the payload stays
	// on the accessor for completeAsyncPayload. Otherwise the payload moves off the accessor into
	// currentPayload, so completePendingRequest or failPendingRequest on this thread finishes it.
	public void restoreAsyncPayload(Class nr, PayloadAccessor payloadAccessor, Object r)
	{
		if (r != null)
		{
			RequestPayload requestPayload = (RequestPayload) payloadAccessor.__ejt_getPayload();
			if (requestPayload != null)
			{
				ThreadState threadState = getThreadState();
				if (isDeferredMode())
				{
					setStatusFromValue(r, requestPayload, threadState);
                }
				else
				{
					payloadAccessor.__ejt_setPayload(null);
                    threadState.currentPayload = requestPayload;
                }
            }
        }
	}

	// Non-Integer status values, including null, leave the payload's status untouched.
	private static void setStatusFromValue(Object containerObject, RequestPayload requestPayload, ThreadState threadState)
	{
		Object statusLine = threadState.readStatusCode(containerObject);
		if (statusLine instanceof Integer)
		{
			Integer statusCode = (Integer) statusLine;
			requestPayload.setStatusCode(statusCode);
		}
	}
	
	// Objects that are not a PayloadAccessor are ignored.
	public void onAsyncPayloadCheck(Class nr, Object o)
	{
    	if (o instanceof PayloadAccessor)
		{
			completeAsyncPayload(nr, (PayloadAccessor) o);
        }
	}
	
	// Records timing without a thread manager and without clearing the accessor's payload.
	public void completeAsyncPayload(Class nr, PayloadAccessor payloadAccessor)
	{
		RequestPayload requestPayload = (RequestPayload) payloadAccessor.__ejt_getPayload();
        if (requestPayload != null)
        {
            recordRequestTiming(null, requestPayload);
        }
	}
	
	public void failAsyncPayload(Class nr, PayloadAccessor payloadAccessor, Exception ex)
	{
		RequestPayload requestPayload = (RequestPayload) payloadAccessor.__ejt_getPayload();
        if (requestPayload != null)
		{
			failRequest(ex, requestPayload);
        }
	}

	// Moves a CallSite stored by propagateAsyncPayload into pendingCallSite for the next header
	// hook on this thread; a URI string or null in the slot is ignored.
	public void attachCallSite(Class nr, PayloadAccessor payloadAccessor)
	{
    	Object data = payloadAccessor.__ejt_getData();
        if (data instanceof CallSite)
		{
	    	ThreadState threadState = getThreadState();
			threadState.pendingCallSite = (CallSite) data;
        }
    }

	// Consumes pendingCallSite once, clearing it before invoking, and lets the invoker put the
	// header on headerHolder; the alternative invoker is tried on IllegalArgumentException.
	// Returns headerHolder unchanged when no call site is pending or remote tracking is off.
	public Object dispatchCallSiteResult(Class nr, Object thisContext, Object headerHolder, Class c)
	{
		if (headerHolder != null && isRemoteTracking())
		{
			ThreadState threadState = getThreadState();

        	CallSite remote = threadState.pendingCallSite;
			if (remote != null)
        	{
            	threadState.pendingCallSite = null;

				try
				{
            		return ((HttpInvoker) threadState.getInvoker(nr, false)).invokeForHeader(false, headerHolder, c, headerName, remote);
            	}
				catch (IllegalArgumentException iae)
				{
            		return ((HttpInvoker) threadState.getInvoker(nr, true)).invokeForHeader(true, headerHolder, c, headerName, remote);
	            }
        	}
		}
		return headerHolder;
	}

	// Works like dispatchCallSiteResult, but the invoker's non-null result is appended to headers
	// instead of returned, and nr is passed as the class.
	public void addCallSiteHeader(List headers, Class nr)
	{
		if (headers != null && isRemoteTracking())
		{
			ThreadState threadState = getThreadState();

        	CallSite remote = threadState.pendingCallSite;
			if (remote != null)
        	{
            	threadState.pendingCallSite = null;

				Object cs = null;
				try
				{
                	cs = ((HttpInvoker) threadState.getInvoker(nr, false)).invokeForHeader(false, headers, nr, headerName, remote);
                }
				catch (IllegalArgumentException iae)
				{
                	cs = ((HttpInvoker) threadState.getInvoker(nr, true)).invokeForHeader(true, headers, nr, headerName, remote);
                }
				
				if (cs != null)
				{
					headers.add(cs);
				}
        	}
		}
	}

	// Wraps r in an AsyncRunnable carrying a new async site. This happens only for connectors
	// whose class name ends in ApacheConnector or HttpUrlConnector, and never for a runnable that
	// is already an AsyncRunnable. r is returned unchanged when no site can be created.
	public Object wrapAsyncRunnable(Class nr, Object target, Object r, Object anyObject, Class returnType)
	{
		if (anyObject != null)
		{
			if (r != null)
			{
				boolean recordingActive = recording;
				boolean remoteTracking = isRemoteTracking();
				if (recordingActive || remoteTracking)
				{
                    if (!(r instanceof AsyncRunnable))
					{
                    	String className = anyObject.getClass().getName();
						if (className.endsWith("ApacheConnector")
							|| className.endsWith("HttpUrlConnector"))
						{
							ThreadState threadState = getThreadState();
							AsyncCallSite asyncCallSite = threadState.threadManager.createAsyncSite(remoteTracking, recordingActive, 32768);
                            if (asyncCallSite != null)
                            {
                            	return new AsyncRunnable(asyncCallSite, (Runnable) r);
                            }
                        }
                    }
                }
            }
        }
		return r;
	}

	// Parks a new async site on the thread for the same connector names, and wrapPendingRunnable
	// then consumes it. Here the connector is r, and anyObject is not read.
	public void prepareAsyncSite(Class nr, Object anyObject, Object r)
	{
		if (r != null)
		{
            boolean recordingActive = recording;
            boolean remoteTracking = isRemoteTracking();
            if (recordingActive || remoteTracking)
			{
				String className = r.getClass().getName();
				if (className.endsWith("ApacheConnector")
					|| className.endsWith("HttpUrlConnector"))
				{
					ThreadState threadState = getThreadState();
                    threadState.asyncCallSite = threadState.threadManager.createAsyncSite(remoteTracking, recordingActive, 32768);
                }
            }
        }
	}

	// Takes the parked site and clears it even when r is null, so the site is attached to at most
	// one runnable.
	public Object wrapPendingRunnable(Object r, Class nr, Class nr2)
	{
		ThreadState threadState = getThreadState();
        AsyncCallSite perThread = threadState.asyncCallSite;
        if (perThread != null)
		{
			threadState.asyncCallSite = null;
			if (r != null)
			{
				return new AsyncRunnable(perThread, (Runnable) r);
            }
        }
		return r;
	}
	
	public void clearAsyncSite(Throwable e, Class nr)
	{
		getThreadState().asyncCallSite = null;
	}

	/*
	 * Only makes sure that the thread state exists
	 */
	public void ensureThreadState(Class nr, Object anyObject)
	{
		boolean recordingActive = recording;
        boolean remoteTracking = isRemoteTracking();
        if (recordingActive || remoteTracking)
		{
        	getThreadState();
        }
	}
	
	public void clearAsyncSiteOnEnd(Class nr)
	{
		getThreadState().asyncCallSite = null;
	}
	
	/*
	 * Callables that are already wrapped are passed through
	 */
	public Callable wrapCallable(Class nr, Callable callable)
	{
		if (callable != null)
		{
			boolean recordingActive = recording;
            boolean remoteTracking = isRemoteTracking();
            if (recordingActive || remoteTracking)
            {
            	if (!(callable instanceof AsyncCallable))
            	{
	            	ThreadState threadState = getThreadState();
	            	// A null site leaves the callable unwrapped.
	            	AsyncCallSite asyncCallSite = threadState.threadManager.createAsyncSite(remoteTracking, recordingActive, 32768);
					if (asyncCallSite != null)
					{
						return new AsyncCallable(asyncCallSite, callable);
					}
            	}
            }
        }
		return callable;
	}
	
    /*
     * Sets the async call site on the executing thread while the wrapped task runs
     */
	private final static ContextInvoker ASYNC_SITE_HANDLER = new ContextInvoker()
	{
		// exit casts its recordingObject to ThreadState, so it relies on receiving the state that
		// enter returned, and it clears the site on that same object.
		public Object enter(Object recordingObject, Object callableEntry, Object o0)
		{
			ThreadState threadState = getThreadState();
			threadState.asyncCallSite = (AsyncCallSite) callableEntry;
			return threadState;
		}

		public void exit(Object recordingObject, Object o0, Object o1, Object o2)
		{
			((ThreadState) recordingObject).asyncCallSite = null;
		}
	};

    // Wraps the task through TaskWrapper with ASYNC_SITE_HANDLER and a new async site, so the site
    // is set on the thread that runs the task. The task is returned unchanged when no site can be
    // created.
    public Object wrapFutureTask(Class nr, Object futureTask)
    {
        if (futureTask != null)
		{
			boolean recordingActive = recording;
            boolean remoteTracking = isRemoteTracking();
            if (recordingActive || remoteTracking)
            {
                ThreadState threadState = getThreadState();
                AsyncCallSite asyncCallSite = threadState.threadManager.createAsyncSite(remoteTracking, recordingActive, 32768);
                if (asyncCallSite != null)
                {
                    return TaskWrapper.getInstance().wrapTask(futureTask, ASYNC_SITE_HANDLER, asyncCallSite, null);
                }
            }
        }
        return futureTask;
    }
    
    public String getHeaderName()
	{
    	return headerName;
    }

	// Like setRecording, setContext and setRecorder, this is forwarded to both sub-probes before
	// the base class.
	@Override
	public AbstractProbe tracking(boolean tracking, boolean[] aboutToTrack, int probeIdx)
	{
		urlConnectionProbe.tracking(tracking, aboutToTrack, probeIdx);
		httpClientProbe.tracking(tracking, aboutToTrack, probeIdx);
		
		return super.tracking(tracking, aboutToTrack, probeIdx);
	}

	@Override
	public void setContext(ProbeContext3 context)
	{
		urlConnectionProbe.setContext(context);
		httpClientProbe.setContext(context);
		
		super.setContext(context);
	}

	@Override
	public void setRecorder(ProbeRecorder probeRecorder)
	{
		urlConnectionProbe.setRecorder(probeRecorder);
		httpClientProbe.setRecorder(probeRecorder);
		super.setRecorder(probeRecorder);
	}

    // Deferred-mode map value: the payload plus a weak reference to its connection, which
    // handleConnectionReuse reads back for the method and response code.
    static class PendingRequest
    {
    	private final RequestPayload requestPayload;
	    
    	private final WeakReference<HttpURLConnection> connectionRef;

    	public PendingRequest(RequestPayload requestPayload, HttpURLConnection connection)
		{
			super();
			this.requestPayload = requestPayload;
			this.connectionRef = new WeakReference<HttpURLConnection>(connection);
		}
    }
    
    public HttpURLConnectionProbe getUrlConnectionProbe()
    {
    	return urlConnectionProbe;
    }

	public ApacheHttp5Probe getHttpClientProbe()
	{
		return httpClientProbe;
	}

	// Sets the thread's async site for the duration of call and resets it to null in finally,
	// whatever value it held before.
	private static class AsyncCallable implements Callable
    {
    	private final AsyncCallSite asyncCallSite;

    	private final Callable delegate;

		public AsyncCallable(AsyncCallSite asyncCallSite, Callable delegate)
		{
			this.asyncCallSite = asyncCallSite;
			this.delegate = delegate;
		}

		public Object call() throws Exception
		{
			ThreadState threadState = HttpRequestProbe.getThreadState();
			threadState.asyncCallSite = asyncCallSite;
			try
			{
				return delegate.call();
			}
			finally
			{
				threadState.asyncCallSite = null;
			}
		}
    }
    
    // statusCode is volatile, so a code set on one thread, for example by completionHandler, is
    // visible to another that reads getOutcome or toArray.
    public static class RequestPayload extends BasePayloadInfo
	{
		/**
		 * Marker set by completionHandler.onFailed; failSend skips payloads that carry it.
		 */
		public final static int ABORTED_CODE = -100;
		
		public final String url;
		
		private String method;

		private volatile int statusCode;
		
		private String error;
		
		public RequestPayload(ProbeContext3 context, String stackName, String url, String method)
		{
			super(context, stackName);
			this.url = url;
			this.method = method;
		}

		@Override
		public int getType()
		{
			return -21;
		}

		public void setStatusCode(int statusCode)
		{
			this.statusCode = statusCode;
		}

		public int getStatusCode()
		{
			return statusCode;
		}
		
		/**
		 * A CompletionException is unwrapped one level to its cause, and if toString throws, the
		 * class name is stored instead. A null argument stores "<Unknown>".
		 */
		public void setError(Throwable error)
		{
			if (error == null)
			{
				this.error = "<Unknown>";
			}
			else
			{
				if (error.getClass().getName().equals("java.util.concurrent.CompletionException"))
				{
					error = error.getCause();
				}
				try
				{
					this.error = error.toString();
				}
				catch (Throwable t)
				{
					this.error = error.getClass().getName();
				}
			}
		}

		/**
		 * The order matches the additional data columns declared in getMetaData: status code,
		 * method, throwable.
		 */
		public Object[] toArray()
		{
			return new Object[] { statusCode, method, error };
		}

		/**
		 * An error outranks the status: a payload with an error is SEVERITY_ERROR even with status
		 * 200. Otherwise 404 gives SEVERITY_WARNING, while 200, 0 or ABORTED_CODE (-100) give
		 * SEVERITY_OK.
		 */
		public int getOutcome()
		{
			if (error != null)
			{
				return SEVERITY_ERROR;
			}
			
			if (statusCode >= 400)
			{
				return SEVERITY_WARNING;
			}
			
			return SEVERITY_OK;
		}

		public void setMethod(String method)
		{
			this.method = method;
		}
		
    }
}
