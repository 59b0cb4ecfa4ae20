/*
 * Instruments web-service client and server calls across JAX-WS (javax and jakarta), Apache Axis2,
 * Apache CXF and Commons HttpClient, producing timed payloads and cross-process tracing.
 * getInterceptionMethods lists the library methods to hook, and the public enter/exit methods
 * receive the enhanced class plus selected arguments. Each enter pushes one entry onto a
 * per-thread stack that is shared with the HTTP request probe, and the matching exit pops it,
 * records the payload and leaves any call site it opened. Service names found when getPort or
 * createDispatch return are kept in a weak-keyed map keyed by the returned object, so later
 * invokes can be labelled with them. Call sites that must continue on another thread travel
 * through a second weak-keyed map keyed by an operation client or packet.
 */
package com.zendeno.agent.probe.servlet;

import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeTypeCache;
import com.zendeno.agent.probe.apache5.http.HttpClientProbe;
import com.zendeno.agent.probe.apache5.http.HttpRequestProbe;
import com.zendeno.agent.probe.context.ProbeContext3;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.TracingHeader;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.ApiFamily;
import com.zendeno.agent.util.collections.ValueStack;
import com.zendeno.agent.util.collections.common.maps.CacheMapBuilder;
import com.zendeno.agent.util.reflect.HttpConstants;
import com.zendeno.agent.util.reflect.LookupResult;
import com.zendeno.agent.util.reflect.MethodLookup;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import javax.xml.namespace.QName;

public class WebServiceProbe extends AbstractProbe {
    /**
     * Index 0 means synchronous and index 1 asynchronous; getMetaData writes the same values as
     * literals in its telemetry index arrays, and getTypePrefix(1) below uses the asynchronous
     * one.
     */
    private static final int SYNC_CALL_INDEX = 0;
    private static final int ASYNC_CALL_INDEX = 1;
    /**
     * These class paths and method names are written out literally again in
     * getInterceptionMethods; of the method-name constants, only INVOKE_ASYNC is read, as the
     * call-site name in enterInvokeAsync.
     */
    private static final String JAVAX_SERVICE_CLASS = "javax/xml/ws/Service";
    private static final String JAKARTA_SERVICE_CLASS = "jakarta/xml/ws/Service";
    private static final String GET_PORT = "getPort";
    private static final String CREATE_DISPATCH = "createDispatch";
    private static final String INVOKE_ASYNC = "invokeAsync";
    private static final String INVOKE = "invoke";
    /**
     * The public strings repeat, word for word, the group, telemetry and type names passed to the
     * metadata builder in getMetaData.
     */
    public static final String WEB_SERVICE_CALLS_GROUP = "Web Service Calls";
    public static final String SYNC_CALLS_TELEMETRY = "Synchronous Calls";
    public static final String ASYNC_CALLS_TELEMETRY = "Asynchronous Calls";
    public static final String CALL_DURATION_GROUP = "Call Duration";
    public static final String AVERAGE_SYNC_DURATION_TELEMETRY = "Average Synchronous Call Duration";
    public static final String SYNCHRONOUS_TYPE = "Synchronous";
    public static final String ASYNCHRONOUS_TYPE = "Asynchronous";
    /**
     * Maps a returned port, dispatch or proxy to its service name text. Written by
     * registerServiceName and read by enterInvoke and enterCallWithFlag. Weak keys let an entry go
     * once its port is collected, so holding the map does not keep ports alive.
     */
    private final Map<Object, String> serviceNamesByObject = new CacheMapBuilder().weakKeys().makeMap();
    /**
     * Hands a call site from the thread that opened it to the thread that continues the call.
     * enterExecute and storeRemoteResult put entries, and exitExecute and beginCallTracked remove
     * them, so each stored call site is picked up at most once.
     */
    private final Map<Object, CallSite> callSitesByObject = new CacheMapBuilder().weakKeys().makeMap();
    /**
     * The only use shown is reading the tracing header name once in the constructor.
     */
    private final HttpRequestProbe callSiteFactory;
    /**
     * Header name under which the tracing value is read from incoming requests and written into
     * outgoing ones.
     */
    private final String remoteTrackingKey;
    /**
     * Each thread gets its own ThreadState on its first get(), which binds that thread's shared
     * stack and capture slots to this probe.
     */
    private final ThreadLocal<ThreadState> threadState = new ThreadLocal() {
        protected ThreadState createThreadState() {
            return new ThreadState(WebServiceProbe.this);
        }

        // Called by ThreadLocal the first time a thread reads the value; delegates so the creation
        // step has a single place.
        @Override
        protected Object initialValue() {
            return createThreadState();
        }
    };

    /**
     * Enabled by default, with an HttpClientProbe supplying the tracing header name.
     */
    public WebServiceProbe() {
        this(true, new HttpClientProbe());
    }

    /**
     * callSiteFactory must be non-null, because its header name is read right away and fixed for
     * the life of the probe.
     */
    public WebServiceProbe(boolean enabled, HttpRequestProbe callSiteFactory) {
        super(enabled);
        this.callSiteFactory = callSiteFactory;
        remoteTrackingKey = callSiteFactory.getHeaderName();
    }

    /**
     * Builds the full hook list: the fixed block of JAX-WS, Commons HttpClient and server handler
     * hooks, then transport, Axis2, stub, dispatch, fiber and CXF hooks appended one group at a
     * time.
     */
    public InterceptionMethod[] getInterceptionMethods() {
        // Six createDispatch and five getPort signatures for each of javax and jakarta, then
        // Commons HttpClient.executeMethod and two WSHttpHandler.handle variants. In the getPort
        // hooks the enter indices pick out the Class argument (index 1 after a QName, otherwise
        // index 0), so every overload hands over the same kind of value.
        List list = new ArrayList(Arrays.asList(new InterceptionDefinition[] {new InterceptionDefinition("javax/xml/ws/Service", "createDispatch", "(Ljavax/xml/namespace/QName;Ljava/lang/Class;Ljavax/xml/ws/Service$Mode;)Ljavax/xml/ws/Dispatch;", 0).handler("createDispatch").family(ApiFamily.WS), new InterceptionDefinition("javax/xml/ws/Service", "createDispatch", "(Ljavax/xml/namespace/QName;Ljava/lang/Class;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;", 0).handler("createDispatch").family(ApiFamily.WS), new InterceptionDefinition("javax/xml/ws/Service", "createDispatch", "(Ljavax/xml/ws/EndpointReference;Ljava/lang/Class;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;", 0).handler("createDispatch").family(ApiFamily.WS), new InterceptionDefinition("javax/xml/ws/Service", "createDispatch", "(Ljavax/xml/namespace/QName;Ljavax/xml/bin/JAXBContext;Ljavax/xml/ws/Service$Mode;)Ljavax/xml/ws/Dispatch;", 0).handler("createDispatch").family(ApiFamily.WS), new InterceptionDefinition("javax/xml/ws/Service", "createDispatch", "(Ljavax/xml/namespace/QName;Ljavax/xml/bin/JAXBContext;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;", 0).handler("createDispatch").family(ApiFamily.WS), new InterceptionDefinition("javax/xml/ws/Service", "createDispatch", "(Ljavax/xml/ws/EndpointReference;Ljavax/xml/bin/JAXBContext;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;", 0).handler("createDispatch").family(ApiFamily.WS), new InterceptionDefinition("javax/xml/ws/Service", "getPort", "(Ljavax/xml/namespace/QName;Ljava/lang/Class;)Ljava/lang/Object;", 0).setEnterParameterIndices(new int[] {1}).handler("getPort").family(ApiFamily.WS), new InterceptionDefinition("javax/xml/ws/Service", "getPort", "(Ljavax/xml/namespace/QName;Ljava/lang/Class;[Ljavax/xml/ws/WebServiceFeature;)Ljava/lang/Object;", 0).setEnterParameterIndices(new int[] {1}).handler("getPort").family(ApiFamily.WS), new InterceptionDefinition("javax/xml/ws/Service", "getPort", "(Ljava/lang/Class;)Ljava/lang/Object;", 0).setEnterParameterIndices(new int[] {0}).handler("getPort").family(ApiFamily.WS), new InterceptionDefinition("javax/xml/ws/Service", "getPort", "(Ljava/lang/Class;[Ljavax/xml/ws/WebServiceFeature;)Ljava/lang/Object;", 0).setEnterParameterIndices(new int[] {0}).handler("getPort").family(ApiFamily.WS), new InterceptionDefinition("javax/xml/ws/EndpointReference", "getPort", "(Ljava/lang/Class;[Ljavax/xml/ws/WebServiceFeature;)Ljava/lang/Object;", 0).setEnterParameterIndices(new int[] {0}).handler("getPort").family(ApiFamily.WS), new InterceptionDefinition("jakarta/xml/ws/Service", "createDispatch", "(Ljavax/xml/namespace/QName;Ljava/lang/Class;Ljakarta/xml/ws/Service$Mode;)Ljakarta/xml/ws/Dispatch;", 0).handler("createDispatch").family(ApiFamily.JAKARTA_WS), new InterceptionDefinition("jakarta/xml/ws/Service", "createDispatch", "(Ljavax/xml/namespace/QName;Ljava/lang/Class;Ljakarta/xml/ws/Service$Mode;[Ljakarta/xml/ws/WebServiceFeature;)Ljakarta/xml/ws/Dispatch;", 0).handler("createDispatch").family(ApiFamily.JAKARTA_WS), new InterceptionDefinition("jakarta/xml/ws/Service", "createDispatch", "(Ljakarta/xml/ws/EndpointReference;Ljava/lang/Class;Ljakarta/xml/ws/Service$Mode;[Ljakarta/xml/ws/WebServiceFeature;)Ljakarta/xml/ws/Dispatch;", 0).handler("createDispatch").family(ApiFamily.JAKARTA_WS), new InterceptionDefinition("jakarta/xml/ws/Service", "createDispatch", "(Ljavax/xml/namespace/QName;Ljavax/xml/bin/JAXBContext;Ljakarta/xml/ws/Service$Mode;)Ljakarta/xml/ws/Dispatch;", 0).handler("createDispatch").family(ApiFamily.JAKARTA_WS), new InterceptionDefinition("jakarta/xml/ws/Service", "createDispatch", "(Ljavax/xml/namespace/QName;Ljavax/xml/bin/JAXBContext;Ljakarta/xml/ws/Service$Mode;[Ljakarta/xml/ws/WebServiceFeature;)Ljakarta/xml/ws/Dispatch;", 0).handler("createDispatch").family(ApiFamily.JAKARTA_WS), new InterceptionDefinition("jakarta/xml/ws/Service", "createDispatch", "(Ljakarta/xml/ws/EndpointReference;Ljavax/xml/bin/JAXBContext;Ljakarta/xml/ws/Service$Mode;[Ljakarta/xml/ws/WebServiceFeature;)Ljakarta/xml/ws/Dispatch;", 0).handler("createDispatch").family(ApiFamily.JAKARTA_WS), new InterceptionDefinition("jakarta/xml/ws/Service", "getPort", "(Ljavax/xml/namespace/QName;Ljava/lang/Class;)Ljava/lang/Object;", 0).setEnterParameterIndices(new int[] {1}).handler("getPort").family(ApiFamily.JAKARTA_WS), new InterceptionDefinition("jakarta/xml/ws/Service", "getPort", "(Ljavax/xml/namespace/QName;Ljava/lang/Class;[Ljakarta/xml/ws/WebServiceFeature;)Ljava/lang/Object;", 0).setEnterParameterIndices(new int[] {1}).handler("getPort").family(ApiFamily.JAKARTA_WS), new InterceptionDefinition("jakarta/xml/ws/Service", "getPort", "(Ljava/lang/Class;)Ljava/lang/Object;", 0).setEnterParameterIndices(new int[] {0}).handler("getPort").family(ApiFamily.JAKARTA_WS), new InterceptionDefinition("jakarta/xml/ws/Service", "getPort", "(Ljava/lang/Class;[Ljakarta/xml/ws/WebServiceFeature;)Ljava/lang/Object;", 0).setEnterParameterIndices(new int[] {0}).handler("getPort").family(ApiFamily.JAKARTA_WS), new InterceptionDefinition("jakarta/xml/ws/EndpointReference", "getPort", "(Ljava/lang/Class;[Ljakarta/xml/ws/WebServiceFeature;)Ljava/lang/Object;", 0).setEnterParameterIndices(new int[] {0}).handler("getPort").family(ApiFamily.JAKARTA_WS), new InterceptionDefinition("org/apache/commons/httpclient/HttpClient", "executeMethod", "(Lorg/apache/commons/httpclient/HostConfiguration;Lorg/apache/commons/httpclient/HttpMethod;Lorg/apache/commons/httpclient/HttpState;)I", 6144).handler("executeHttp").setEnterParameterIndices(new int[] {1}), new InterceptionDefinition("com/sun/xml/internal/ws/transport/http/server/WSHttpHandler", "handle", "(Lcom/sun/net/httpserver/HttpExchange;)V", 16384).handler("handle").setEnterParameterIndices(new int[] {0}), new InterceptionDefinition("com/sun/xml/ws/transport/http/server/WSHttpHandler", "handle", "(Lcom/sun/net/httpserver/HttpExchange;)V", 16384).handler("handle").setEnterParameterIndices(new int[] {0})}));
        // The HttpClientTransport constructors are hooked in both the JDK-internal and standalone
        // packages; index 1 selects their Map parameter.
        list.add(new InterceptionDefinition("com.sun.xml.internal.ws.transport.http.client.HttpClientTransport", "<init>", "(Lcom/sun/xml/internal/ws/api/message/Packet;Ljava/util/Map;)V", 6144).handler("initClientTransport").setEnterParameterIndices(new int[]{1}));
        list.add(new InterceptionDefinition("com.sun.xml.ws.transport.http.client.HttpClientTransport", "<init>", "(Lcom/sun/xml/ws/api/message/Packet;Ljava/util/Map;)V", 6144).handler("initClientTransport").setEnterParameterIndices(new int[]{1}));

        // Index 0 passes execute's boolean argument to the handler.
        InterceptionDefinition onEnterAxis = new InterceptionDefinition("org.apache.axis2.client.OperationClient", "execute", "(Z)V", 16640).handler("axisExecute").setEnterParameterIndices(new int[]{0});
        list.add(onEnterAxis);

        // The worker's run method takes no arguments, so no enter indices are set.
        list.add(new InterceptionDefinition("org.apache.axis2.description.OutInAxisOperationClient$NonBlockingInvocationWorker", "run", "()V", 16640).handler("axisNonBlocking"));
        // Each client stack gets its proxy invocation handler and its Dispatch invoke,
        // invokeOneWay and invokeAsync methods, in the JDK-internal and standalone JAX-WS
        // packages, Axis2 JAX-WS and CXF.
        list.addAll(Arrays.asList(this.dispatchInterceptors("com/sun/xml/internal/ws/client/sei/SEIStub", "com/sun/xml/internal/ws/client/dispatch/DispatchImpl")));
        list.addAll(Arrays.asList(this.dispatchInterceptors("com/sun/xml/ws/client/sei/SEIStub", "com/sun/xml/ws/client/dispatch/DispatchImpl")));
        list.addAll(Arrays.asList(this.dispatchInterceptors("org/apache/axis2/jaxws/client/proxy/JAXWSProxyHandler", "org/apache/axis2/jaxws/client/dispatch/BaseDispatch")));
        list.addAll(Arrays.asList(this.dispatchInterceptors("org/apache/cxf/jaxws/JaxWsClientProxy", "org/apache/cxf/jaxws/DispatchImpl")));
        list.addAll(Arrays.asList(this.asyncInterceptors("com/sun/xml/internal/ws/client/Stub")));
        list.addAll(Arrays.asList(this.asyncInterceptors("com/sun/xml/ws/client/Stub")));
        // Fiber.run in the two JAX-WS packages is routed to two handler names.
        list.add(new InterceptionDefinition("com/sun/xml/internal/ws/api/pipe/Fiber", "run", "()V", 16640).handler("javaFiberRunInternal"));
        list.add(new InterceptionDefinition("com/sun/xml/ws/api/pipe/Fiber", "run", "()V", 16640).handler("javaFiberRun"));
        list.add(new InterceptionDefinition("com/sun/xml/ws/client/Stub", "processAsync", "(Lcom/sun/xml/ws/client/AsyncResponseImpl;Lcom/sun/xml/ws/api/message/Packet;Lcom/sun/xml/ws/client/RequestContext;Lcom/sun/xml/ws/api/pipe/Fiber$CompletionCallback;)V", 6144).handler("javaProcessAsync").setEnterParameterIndices(new int[] {1}));
        // Index 0 passes the CXFHttpRequest given to the async request producer's constructor.
        list.add(new InterceptionDefinition("org.apache.cxf.transport.http.asyncclient.CXFHttpAsyncRequestProducer", "<init>", "(Lorg/apache/cxf/transport/http/asyncclient/CXFHttpRequest;Lorg/apache/cxf/transport/http/asyncclient/SharedOutputBuffer;)V", 6144).handler("cxfInitAsync").setEnterParameterIndices(new int[]{0}));
        // The list is raw, so the cast restores the element type; toArray with a zero-length array
        // allocates one of the right size.
        return (InterceptionMethod[])list.toArray(new InterceptionMethod[0]);
    }

    /**
     * Seven hooks per client stack. The invocation handler's invoke passes the proxy and the
     * reflected Method (indices 0 and 1). The four invokeAsync entries cover the javax and jakarta
     * Response and AsyncHandler forms.
     */
    private InterceptionMethod[] dispatchInterceptors(String sei, String dispatch) {
        return new InterceptionMethod[] {new InterceptionDefinition(sei, "invoke", "(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;", 16640).handler("invocationHandler").setEnterParameterIndices(new int[] {0, 1}), new InterceptionDefinition(dispatch, "invoke", "(Ljava/lang/Object;)Ljava/lang/Object;", 16640).handler("invoke_invoke"), new InterceptionDefinition(dispatch, "invokeOneWay", "(Ljava/lang/Object;)V", 16640).handler("invoke_invokeOneWay"), new InterceptionDefinition(dispatch, "invokeAsync", "(Ljava/lang/Object;)Ljavax/xml/ws/Response;", 16640).handler("invokeAsync"), new InterceptionDefinition(dispatch, "invokeAsync", "(Ljava/lang/Object;Ljavax/xml/ws/AsyncHandler;)Ljava/util/concurrent/Future;", 16640).handler("invokeAsync"), new InterceptionDefinition(dispatch, "invokeAsync", "(Ljava/lang/Object;)Ljakarta/xml/ws/Response;", 16640).handler("invokeAsync"), new InterceptionDefinition(dispatch, "invokeAsync", "(Ljava/lang/Object;Ljakarta/xml/ws/AsyncHandler;)Ljava/util/concurrent/Future;", 16640).handler("invokeAsync")};
    }

    /**
     * The two processAsync overloads carry the Packet at different positions (index 0 in the
     * three-argument form and index 1 in the four-argument form), so both hooks deliver the
     * Packet.
     */
    private InterceptionMethod[] asyncInterceptors(String stub) {
        return new InterceptionMethod[] {
                new InterceptionDefinition(stub, "processAsync", "(Lcom/sun/xml/internal/ws/api/message/Packet;Lcom/sun/xml/internal/ws/client/RequestContext;Lcom/sun/xml/internal/ws/api/pipe/Fiber$CompletionCallback;)V", 6144).handler("javaProcessAsync").setEnterParameterIndices(new int[] {0}),
                new InterceptionDefinition(stub, "processAsync", "(Lcom/sun/xml/internal/ws/client/AsyncResponseImpl;Lcom/sun/xml/internal/ws/api/message/Packet;Lcom/sun/xml/internal/ws/client/RequestContext;Lcom/sun/xml/internal/ws/api/pipe/Fiber$CompletionCallback;)V", 6144).handler("javaProcessAsync").setEnterParameterIndices(new int[] {1})
        };
    }

    /**
     * Declares the probe's name, that it produces payloads, events and telemetry, and the
     * telemetry it reports.
     */
    @Override
    public ProbeMetaData getMetaData() {
        MetaDataImpl md = (MetaDataImpl)ProbeMetaData.create("Web Services").payload(true).events(true).telemetry(true);
        md.startTelemetryGroup("Web Service Calls");
        // Synchronous and asynchronous calls are counted separately under indices 0 and 1. Only
        // synchronous calls (index 0) feed the average duration.
        md.addCountTelemetry("Synchronous Calls", new int[]{0}, "sc", false);
        md.addCountTelemetry("Asynchronous Calls", new int[]{1}, "ac", false);
        md.startTelemetryGroup("Call Duration");
        md.addAverageDurationTelemetry("Average Synchronous Call Duration", new int[]{0}, "sd", false);
        // The order matters: Synchronous is type 0 and Asynchronous type 1, the index passed to
        // getTypePrefix when a call is asynchronous.
        md.customTypeNames("Synchronous", "Asynchronous");
        md.formatPayloadOperation(true);
        return md;
    }

    /**
     * First half of a capture-on-enter, use-on-return pair: the service is stashed on this thread
     * until completeCall or clearCapturedResult. The class and resolver arguments are not used
     * here.
     */
    public void captureArgument(final Class enhancedClass, ServiceNameResolver probe, Object service) {
        this.threadState().result = service;
    }

    /**
     * Drops the stash when the hooked call throws, so a stale service is not attached to the next
     * port returned on this thread.
     */
    public void clearCapturedResult(Throwable throwable, final Class enhancedClass, ServiceNameResolver probe) {
        this.threadState().result = null;
    }

    /**
     * Takes and clears the stashed service, then registers its name under the returned port. For
     * example, a Service whose getServiceName yields {urn:demo}Stock makes the returned port map
     * to "{urn:demo}Stock".
     */
    public void completeCall(Object port, final Class enhancedClass, ServiceNameResolver probe) {
        ThreadState threadState = this.threadState();
        this.registerServiceName(probe, this.takeCapturedValue(threadState), port);
    }

    /**
     * Read-and-clear makes each captured value usable only once; a second take returns null, which
     * registerServiceName ignores.
     */
    private Object takeCapturedValue(ThreadState threadState) {
        Object result = threadState.result;
        threadState.result = null;
        return result;
    }

    /**
     * Like captureArgument, but also keeps the requested port class for recordReturnedClass.
     */
    public void captureWithClass(final Class enhancedClass, ServiceNameResolver probe, Object service, Class portClass) {
        ThreadState threadState = this.threadState();
        threadState.result = service;
        threadState.resultClass = portClass;
    }

    /**
     * The failure path clears both slots, for the same reason as clearCapturedResult.
     */
    public void clearCaptured(Throwable throwable, final Class enhancedClass, ServiceNameResolver probe) {
        ThreadState threadState = this.threadState();
        threadState.result = null;
        threadState.resultClass = null;
    }

    /**
     * Registers the service name as completeCall does, then ties the port's runtime class to the
     * requested interface in the type cache. For example, getPort(Foo.class) returning a generated
     * proxy makes the cache record that proxy class under Foo's name. Nothing is cached if either
     * the port or the captured class is null.
     */
    public void recordReturnedClass(Object port, final Class enhancedClass, ServiceNameResolver probe) {
        ThreadState threadState = this.threadState();
        this.registerServiceName(probe, this.takeCapturedValue(threadState), port);
        Class preloadedClass = threadState.resultClass;
        threadState.resultClass = null;
        if (port == null || preloadedClass == null) {
            return;
        }

        // map the port's implementation class to the requested service endpoint interface
        Class implClass = port.getClass();
        ProbeTypeCache cache = this.contextImpl.getTypeCache();
        // Only an unregistered class is added, so the first interface seen for a runtime class
        // stays in place.
        if (cache.isUnregistered(implClass, 12)) {
            cache.register(implClass, preloadedClass.getName(), 12);
        }

    }

    /**
     * Pops exactly one entry to balance enterInterceptedCall. An entry of any other type is popped
     * and dropped, and a handle whose payload is 0 never entered an interception, so nothing is
     * exited for it.
     */
    public void exitInterceptedCall(Class enhancedClass) {
        ThreadState threadState = this.threadState();
        if (!threadState.telemetryStack.isEmpty()) {
            Object obj = threadState.telemetryStack.pop();
            if (obj instanceof InterceptionHandle) {
                InterceptionHandle handle = (InterceptionHandle)obj;
                if (handle.payload != 0L) {
                    threadState.threadManager.exitInterceptionMethod(handle.payload, null);
                }
            }

        }
    }

    /**
     * Server side: when remote tracking is on, reads the request headers from the interceptor
     * argument by reflection and looks up the tracing header. A handle is pushed in every case,
     * even with no header, so exitInterceptedCall always has one entry to pop.
     */
    public void enterInterceptedCall(Class enhancedClass, Object port, Object interceptor) {
        ThreadState threadState = this.threadState();
        InterceptionHandle handle = new InterceptionHandle();
        if (this.isRemoteTracking() && interceptor != null) {
            Object cxfHeaders = threadState.readRequestHeaders(interceptor);
            // The headers are expected as a Map whose values are Lists; any other shape is skipped
            // and leaves payload at 0.
            if (cxfHeaders instanceof Map) {
                Object value = ((Map)cxfHeaders).get(this.remoteTrackingKey);
                if (value instanceof List) {
                    List values = (List)value;
                    // Only the first header value is parsed; an empty list, a null first value or
                    // an unparseable header leaves the handle's payload at 0.
                    if (!values.isEmpty() && values.get(0) != null) {
                        TracingHeader tracingHeader = TracingHeader.parse(values.get(0).toString());
                        if (tracingHeader != null) {
                            handle.payload = threadState.threadManager.enterInterceptionMethod(tracingHeader, 4, false);
                        }
                    }
                }
            }
        }

        threadState.telemetryStack.push(handle);
    }

    /**
     * The parameter named port receives the captured service and key receives the returned object;
     * the name comes from the service and is stored under the returned object. Nulls, a null name
     * and any Throwable, including one from the reflective call, all end with nothing stored.
     */
    private void registerServiceName(ServiceNameResolver accessor, Object port, Object key) {
        try {
            if (port == null || key == null) {
                return;
            }

            Object serviceName = accessor.getServiceName(port);
            if (serviceName == null) {
                return;
            }

            // toString turns the name object, for example a QName, into text such as
            // "{urn:demo}Stock".
            this.serviceNamesByObject.put(key, serviceName.toString());
        } catch (Throwable e) {
            return;
        }
    }

    /**
     * Writes the current call site's tracing string into the outgoing header map under
     * remoteTrackingKey, replacing any list already there with a single-element list. It only
     * peeks, because the entry belongs to the enter and exit pair around it. cxfHeaders is not
     * used.
     */
    public void injectRemoteHeader(Class enhancedClass, Object cxfHeaders, Map<String, List<String>> headers) {
        if(headers != null) {
            if (this.isRemoteTracking()) {
                ThreadState threadState = this.threadState();
                if (!threadState.telemetryStack.isEmpty()) {
                    Object obj = threadState.telemetryStack.peek();
                    if (obj instanceof HttpRequestProbe.RequestContext) {
                        HttpRequestProbe.RequestContext context = (HttpRequestProbe.RequestContext) obj;
                        if (context.callSite != null) {
                            List values = new ArrayList(1);
                            values.add(context.callSite.getRemoteStringInAgent());
                            headers.put(this.remoteTrackingKey, values);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the tracing string into requestContext through its setRequestHeader(String, String)
     * method, found by reflection. The top stack entry must be a RequestContext with a call site;
     * it is peeked, not popped.
     */
    public void extractRemoteHeader(Class enhancedClass, Object stub, Object requestContext) {
        if (requestContext != null && this.isRemoteTracking()) {
            ThreadState threadState = this.threadState();
            if (!threadState.telemetryStack.isEmpty()) {
                Object obj = threadState.telemetryStack.peek();
                if (obj instanceof HttpRequestProbe.RequestContext) {
                    HttpRequestProbe.RequestContext context = (HttpRequestProbe.RequestContext) obj;
                    if (context.callSite != null) {
                        threadState.writeRequestHeader(requestContext, this.remoteTrackingKey, context.callSite.getRemoteStringInAgent());
                    }

                }
            }
        }
    }

    /**
     * Writes the call site's tracing string through the message's setHeader(String, String); a
     * context without a call site writes nothing.
     */
    public void propagateRemoteHeader(Object requestContext, ThreadState threadState, HttpRequestProbe.RequestContext context) {
        if (context.callSite != null) {
            threadState.writeHeader(requestContext, this.remoteTrackingKey, context.callSite.getRemoteStringInAgent());
        }

    }

    /**
     * Opens a payload and a call site for one invoke and pushes its context. The early-return test
     * reads as (neither recording nor tracking) or (a RequestContext already on top); && binds
     * tighter than ||. The nested case pushes an empty context, so only the outer call is recorded
     * and exited.
     */
    public void enterInvoke(Class enhancedClass, Object dispatch, Object argument, Method reflectionMethod) {
        HttpRequestProbe.RequestContext context = new HttpRequestProbe.RequestContext();
        boolean isRecording = this.contextImpl.isEnabled();
        boolean isRemoteTracking = this.isRemoteTrackingUpdatePossible();
        ThreadState threadState = this.threadState();
        ValueStack telemetryStack = threadState.telemetryStack;
        if (!isRecording && !isRemoteTracking || !telemetryStack.isEmpty() && telemetryStack.peek() instanceof HttpRequestProbe.RequestContext) {
            telemetryStack.push(context);
            return;
        }

        if (isRecording) {
            String info = this.serviceNamesByObject.get(argument);
            // Any return type assignable to Future gives the asynchronous type prefix.
            // getReturnType is never null for a Method, because void methods report void.class.
            String async = reflectionMethod.getReturnType() != null && Future.class.isAssignableFrom(reflectionMethod.getReturnType()) ? this.metaData.getEventMetaData().getTypePrefix(1) : "";
            if (info != null) {
                // With a known service name the payload reads, for example,
                // "{urn:demo}Stock.getQuote"; otherwise it falls back to the declaring class plus
                // method name.
                context.payload = new WebServicePayload(this.contextImpl, async + info + "." + reflectionMethod.getName());
            } else {
                context.payload = new WebServicePayload(this.contextImpl, async + this.qualifiedMethodName(reflectionMethod));
            }
        }

        if (isRemoteTracking) {
            // The call-site flag uses a narrower test than the payload prefix: only a return type
            // exactly Future or named javax.xml.ws.Response counts as async here, so for example a
            // jakarta Response does not.
            boolean async1 = reflectionMethod.getReturnType() == Future.class || reflectionMethod.getReturnType().getName().equals("javax.xml.ws.Response");
            context.setCallSite(threadState.threadManager.enterCallSite(enhancedClass.getName(), "invoke", async1));
        }

        telemetryStack.push(context);
    }

    /**
     * Pops the context pushed by the matching enter; see exitCallSite.
     */
    public void exitCallNoArg(Class enhancedClass) {
        this.exitCallSite();
    }

    /**
     * Same as enterCallWithFlag with async false, using the caller's name for the call site.
     */
    public void enterNamedCall(String name, Class enhancedClass, Object interpretationResult) {
        this.enterCallWithFlag(name, enhancedClass, interpretationResult, false);
    }

    /**
     * The name is not needed to exit, because the context on the stack holds everything.
     */
    public void exitNamedCall(String name, Class enhancedClass) {
        this.exitCallSite();
    }

    /**
     * Asynchronous entry: the payload gets the async prefix and the call site is opened as async
     * under the name "invokeAsync".
     */
    public void enterInvokeAsync(Class enhancedClass, Object targetOp) {
        this.enterCallWithFlag(INVOKE_ASYNC, enhancedClass, targetOp, true);
    }

    public void exitInvokeAsync(Class enhancedClass) {
        this.exitCallSite();
    }

    /**
     * Shared enter path for named and async calls. Unlike enterInvoke, a payload is created only
     * when a service name is registered for interpretationResult; there is no class-name fallback.
     */
    public void enterCallWithFlag(String name, Class enhancedClass, Object interpretationResult, boolean async) {
        HttpRequestProbe.RequestContext context = new HttpRequestProbe.RequestContext();
        boolean isRecording = this.contextImpl.isEnabled();
        boolean isRemoteTracking = this.isRemoteTrackingUpdatePossible();
        ThreadState threadState = this.threadState();
        ValueStack telemetryStack = threadState.telemetryStack;
        if (!isRecording && !isRemoteTracking) {
            telemetryStack.push(context);
            return;
        }

        // Nested inside another RequestContext: the new context borrows the outer call site and
        // sets fromRemote, so exitCallSite leaves that call site only once, when the outer entry
        // exits.
        if (!telemetryStack.isEmpty() && telemetryStack.peek() instanceof HttpRequestProbe.RequestContext) {
            if (isRemoteTracking) {
                context.callSite = ((HttpRequestProbe.RequestContext)telemetryStack.peek()).callSite;
                context.fromRemote = true;
            }

            telemetryStack.push(context);
            return;
        }

        if (isRecording) {
            String operationName = this.serviceNamesByObject.get(interpretationResult);
            if (operationName != null) {
                // The async prefix comes first, for example the prefix followed by
                // "{urn:demo}Stock".
                String index = async ? this.metaData.getEventMetaData().getTypePrefix(1) : "";
                context.payload = new WebServicePayload(this.contextImpl, index + operationName);
            }
        }

        if (isRemoteTracking) {
            context.setCallSite(threadState.threadManager.enterCallSite(enhancedClass.getName(), name, async));
        }

        telemetryStack.push(context);
    }

    /**
     * Axis2 OperationClient.execute entry. expectResponse false marks a non-blocking call, which
     * affects the payload prefix, the call-site async flag and the hand-off below. A nested call
     * shares the outer call site as in enterCallWithFlag.
     */
    public void enterExecute(Class wsClass, Object outerInstance, boolean expectResponse) {
        HttpRequestProbe.RequestContext context = new HttpRequestProbe.RequestContext();
        boolean isRecording = this.contextImpl.isEnabled();
        boolean isRemoteTracking = this.isRemoteTrackingUpdatePossible();

        ThreadState threadState = this.threadState();
        ValueStack telemetryStack = threadState.telemetryStack;
        if (!isRecording && !isRemoteTracking) {
            telemetryStack.push(context);
            return;
        }

        if (!telemetryStack.isEmpty() && telemetryStack.peek() instanceof HttpRequestProbe.RequestContext) {
            if (isRemoteTracking) {
                context.callSite = ((HttpRequestProbe.RequestContext)telemetryStack.peek()).callSite;
                context.fromRemote = true;
            }
        } else {
            if (isRecording && outerInstance != null) {
                String serviceName = null;
                QName operationQName = null;
                // Reads the operation from the client's axisOp field, then its QName and its
                // service's name. If the name is not a QName no payload is made, and if the
                // service name is not a String the operation QName is used alone.
                Object axisOp = threadState.readAxisOp(wsClass, outerInstance);
                if (axisOp != null) {
                    Object operationName = threadState.readAxisOperationName(axisOp);
                    if (operationName instanceof QName) {
                        operationQName = (QName)operationName;
                        Object axisService = threadState.readAxisServiceName(axisOp);
                        if (axisService instanceof String) {
                            // Axis2 service names ending in digits or underscores are trimmed, for
                            // example "EchoService_12" becomes "EchoService"; a name made only of
                            // those characters becomes null.
                            serviceName = this.stripTrailingNumbers((String)axisService);
                        }
                    }
                }

                if (operationQName != null) {
                    String optionType = expectResponse ? "" : this.metaData.getEventMetaData().getTypePrefix(1);
                    String operationQName1;
                    // With no service name the QName's own text is used. A namespace gives
                    // "{urn:x}EchoService.echo"; an empty namespace gives "EchoService.echo".
                    if (serviceName == null) {
                        operationQName1 = optionType + operationQName;
                    } else if (operationQName.getNamespaceURI() != null && operationQName.getNamespaceURI().length() != 0) {
                        operationQName1 = optionType + "{" + operationQName.getNamespaceURI() + "}" + serviceName + "." + operationQName.getLocalPart();
                    } else {
                        operationQName1 = optionType + serviceName + "." + operationQName.getLocalPart();
                    }

                    context.payload = new WebServicePayload(this.contextImpl, operationQName1);
                }
            }

            if (isRemoteTracking) {
                context.setCallSite(threadState.threadManager.enterCallSite(wsClass.getName(), "execute", !expectResponse));
            }
        }

        // non-blocking Axis2 calls continue in a worker thread that picks up this call site
        if (!expectResponse && isRemoteTracking && context.callSite != null && outerInstance != null && outerInstance.getClass().getName().equals("org.apache.axis2.description.OutInAxisOperationClient")) {
            this.callSitesByObject.put(outerInstance, context.callSite);
        }

        telemetryStack.push(context);
    }

    /**
     * The asynchronous form reads the packet through the second cached getPacket lookup; see
     * beginCallTracked.
     */
    public void beginCallAsync(Class enhancedClass, Object outerObject) {
        this.beginCallTracked(enhancedClass, outerObject, true);
    }

    /**
     * The synchronous form reads the packet through the first getPacket lookup.
     */
    public void beginCallSync(Class enhancedClass, Object outerObject) {
        this.beginCallTracked(enhancedClass, outerObject, false);
    }

    /**
     * exitCallD through exitCallG differ only in name; each pops one context through exitCallSite.
     */
    public void exitCallD(Class enhancedClass) {
        this.exitCallSite();
    }

    public void exitCallE(Class enhancedClass) {
        this.exitCallSite();
    }

    public void exitCallF(Class enhancedClass) {
        this.exitCallSite();
    }

    public void exitCallG(Class enhancedClass) {
        this.exitCallSite();
    }

    /**
     * Pushes a context that carries the call site stored by enterExecute. It reads the enclosing
     * instance of the enhanced object through this$0 and removes that instance's entry, so the
     * call site is picked up once. fromRemote keeps the exit from leaving a call site this thread
     * did not open. With tracking off or no stored entry, the pushed context is empty.
     */
    public void exitExecute(Class wsClass, Object outerInstance) {
        HttpRequestProbe.RequestContext context = new HttpRequestProbe.RequestContext();
        boolean isRemoteTracking = this.isRemoteTracking();
        ThreadState threadState = this.threadState();
        ValueStack telemetryStack = threadState.telemetryStack;
        if (isRemoteTracking && outerInstance != null) {
            Object callbackObject = threadState.readOuterInstance(wsClass, outerInstance);
            if (callbackObject != null) {
                context.callSite = this.callSitesByObject.remove(callbackObject);
                context.fromRemote = true;
            }
        }

        telemetryStack.push(context);
    }

    /**
     * Stores the top context's call site under key so another thread can resume it through
     * beginCallTracked. The stored value may be null when the context had none. Nothing is stored
     * unless tracking is on and the top entry is a RequestContext.
     */
    public void storeRemoteResult(Class wsClass, Object outerInstance, Object key) {
        boolean isRemoteTracking = this.isRemoteTracking();
        ThreadState threadState = this.threadState();
        ValueStack telemetryStack = threadState.telemetryStack;
        if (isRemoteTracking && !telemetryStack.isEmpty()) {
            Object obj = telemetryStack.peek();
            if (obj instanceof HttpRequestProbe.RequestContext) {
                this.callSitesByObject.put(key, ((HttpRequestProbe.RequestContext)obj).callSite);
            }

        }
    }

    /**
     * Writes the tracing header into arg using the top context's call site; result is not used. It
     * only peeks, so the stack is left unchanged.
     */
    public void propagateOnReturn(Class enhancedClass, Object result, Object arg) {
        if (arg != null) {
            boolean isRemoteTracking = this.isRemoteTracking();
            ThreadState threadState = this.threadState();
            ValueStack telemetryStack = threadState.telemetryStack;
            if (isRemoteTracking && !telemetryStack.isEmpty()) {
                Object obj = telemetryStack.peek();
                if (obj instanceof HttpRequestProbe.RequestContext) {
                    this.propagateRemoteHeader(arg, threadState, (HttpRequestProbe.RequestContext)obj);
                }

            }
        }
    }

    /**
     * Resumes a call site on a thread that has no open entries of its own; a non-empty stack means
     * the call is nested and nothing is looked up. The packet read from outerObject is the key
     * that storeRemoteResult used. A context is pushed in every case, even when empty, to pair
     * with the exit.
     */
    private void beginCallTracked(Class enhancedClass, Object outerObject, boolean readAsync) {
        HttpRequestProbe.RequestContext context = new HttpRequestProbe.RequestContext();
        boolean isRemoteTracking = this.isRemoteTracking();
        ThreadState threadState = this.threadState();
        ValueStack telemetryStack = threadState.telemetryStack;
        if (outerObject != null && isRemoteTracking && telemetryStack.isEmpty()) {
            Object callback;
            if (readAsync) {
                callback = threadState.readPacketAlt(enhancedClass, outerObject);
            } else {
                callback = threadState.readPacket(enhancedClass, outerObject);
            }

            if (callback != null) {
                context.callSite = this.callSitesByObject.remove(callback);
                context.fromRemote = true;
            }
        }

        telemetryStack.push(context);
    }

    // removes trailing digits and underscores; returns null if nothing else remains
    private String stripTrailingNumbers(String str) {
        // Walks from the end while characters are '_' or 0-9. For example "Svc_01" stops at 'c'
        // and returns "Svc", while "" or "123" ends the loop and returns null.
        for(int i = str.length() - 1; i >= 0; --i) {
            char ch = str.charAt(i);
            if (ch != '_' && (ch < '0' || ch > '9')) {
                return str.substring(0, i + 1);
            }
        }

        return null;
    }

    /**
     * Pops one entry. For a RequestContext it records its payload and leaves the call site only if
     * this context opened it; fromRemote contexts borrowed theirs. An empty stack is a no-op, and
     * entries of other types are discarded.
     */
    private void exitCallSite() {
        ThreadState threadState = this.threadState();
        ValueStack telemetryStack = threadState.telemetryStack;
        if (!telemetryStack.isEmpty()) {
            Object obj = telemetryStack.pop();
            if (obj instanceof HttpRequestProbe.RequestContext) {
                HttpRequestProbe.RequestContext context = (HttpRequestProbe.RequestContext)obj;
                recordPayload(threadState.threadManager, context.payload, 0);
                if (context.callSite != null && !context.fromRemote) {
                    threadState.threadManager.exitCallSite();
                }
            }

        }
    }

    private ThreadState threadState() {
        return this.threadState.get();
    }

    /**
     * Uses the declaring class, which for a proxy-handler Method is the interface that declares
     * it, for example "com.demo.Stock.getQuote".
     */
    private String qualifiedMethodName(Method method) {
        return method.getDeclaringClass().getName() + "." + method.getName();
    }

    /**
     * Per-thread state for this probe. The stack is the HTTP request probe's stack for the
     * creating thread, so entries from both probes interleave, which is why callers test the top
     * entry's type before using it.
     */
    static class ThreadState extends AbstractProbe.ThreadContext {
        private final ValueStack<Object> telemetryStack = HttpRequestProbe.getThreadState().getStack();
        /**
         * result and resultClass carry a capture from a hooked method's entry to its return on the
         * same thread and are cleared when taken or on failure.
         */
        public Object result;
        public Class resultClass;

        public ThreadState(AbstractProbe probe) {
            super(probe);
        }

        /**
         * The base class gets its accessors through newAccessor, which returns one of these.
         */
        protected ReflectionAccessor createAccessor() {
            return new ReflectionAccessor();
        }

        /**
         * Each reflective read and write tries the accessor with force false first. An
         * IllegalArgumentException triggers one retry with force true on the accessor obtained for
         * that mode. A second failure is not caught.
         */
        public Object readRequestHeaders(Object requestContext) {
            try {
                return ((ReflectionAccessor)this.accessorForInstance(requestContext, false)).getRequestHeaders(false, requestContext);
            } catch (IllegalArgumentException e) {
                return ((ReflectionAccessor)this.accessorForInstance(requestContext, true)).getRequestHeaders(true, requestContext);
            }
        }

        /**
         * Same false-then-true retry as readRequestHeaders, writing one header through
         * setRequestHeader.
         */
        public void writeRequestHeader(Object request, String name, String value) {
            try {
                ((ReflectionAccessor)this.accessorForInstance(request, false)).setRequestHeader(false, request, name, value);
            } catch (IllegalArgumentException e) {
                ((ReflectionAccessor)this.accessorForInstance(request, true)).setRequestHeader(true, request, name, value);
            }

        }

        /**
         * Same retry pattern, writing through setHeader.
         */
        public void writeHeader(Object message, String name, String value) {
            try {
                ((ReflectionAccessor)this.accessorForInstance(message, false)).setHeader(false, message, name, value);
            } catch (IllegalArgumentException e) {
                ((ReflectionAccessor)this.accessorForInstance(message, true)).setHeader(true, message, name, value);
            }

        }

        /**
         * The accessor here is looked up by the enhanced class rather than by the instance,
         * because axisOp is a field declared on that class.
         */
        public Object readAxisOp(Class enhancedClass, Object axisOperationClient) {
            try {
                return ((ReflectionAccessor)this.accessorForClass(enhancedClass, false)).getAxisOp(false, enhancedClass, axisOperationClient);
            } catch (IllegalArgumentException e) {
                return ((ReflectionAccessor)this.accessorForClass(enhancedClass, true)).getAxisOp(true, enhancedClass, axisOperationClient);
            }
        }

        /**
         * Same retry pattern, calling getName on the operation.
         */
        public Object readAxisOperationName(Object axisOperation) {
            try {
                return ((ReflectionAccessor)this.accessorForInstance(axisOperation, false)).getAxisOperationName(false, axisOperation);
            } catch (IllegalArgumentException e) {
                return ((ReflectionAccessor)this.accessorForInstance(axisOperation, true)).getAxisOperationName(true, axisOperation);
            }
        }

        /**
         * Same retry pattern; both hops, to the service and then to its name, run inside one
         * accessor call.
         */
        public Object readAxisServiceName(Object axisOperation) {
            try {
                return ((ReflectionAccessor)this.accessorForInstance(axisOperation, false)).getAxisServiceName(false, axisOperation);
            } catch (IllegalArgumentException e) {
                return ((ReflectionAccessor)this.accessorForInstance(axisOperation, true)).getAxisServiceName(true, axisOperation);
            }
        }

        /**
         * Returns the enclosing instance of an inner-class object; the result keys
         * callSitesByObject in exitExecute.
         */
        public Object readOuterInstance(Class enhancedClass, Object context) {
            try {
                return ((ReflectionAccessor)this.accessorForClass(enhancedClass, false)).getOuterInstance(false, enhancedClass, context);
            } catch (IllegalArgumentException e) {
                return ((ReflectionAccessor)this.accessorForClass(enhancedClass, true)).getOuterInstance(true, enhancedClass, context);
            }
        }

        /**
         * Same retry pattern for the synchronous getPacket lookup.
         */
        public Object readPacket(Class enhancedClass, Object fiber) {
            try {
                return ((ReflectionAccessor)this.accessorForClass(enhancedClass, false)).getPacket(false, enhancedClass, fiber);
            } catch (IllegalArgumentException e) {
                return ((ReflectionAccessor)this.accessorForClass(enhancedClass, true)).getPacket(true, enhancedClass, fiber);
            }
        }

        /**
         * Same retry pattern, using the separately cached alternate getPacket lookup.
         */
        public Object readPacketAlt(Class enhancedClass, Object fiber) {
            try {
                return ((ReflectionAccessor)this.accessorForClass(enhancedClass, false)).getPacketAlt(false, enhancedClass, fiber);
            } catch (IllegalArgumentException e) {
                return ((ReflectionAccessor)this.accessorForClass(enhancedClass, true)).getPacketAlt(true, enhancedClass, fiber);
            }
        }

        @Override
        protected Object newAccessor() {
            return this.createAccessor();
        }
    }

    /**
     * Each Method or Field holds the NO_METHOD or NO_FIELD placeholder until a lookup stores a
     * result. The current value is passed back into the lookup helpers.
     */
    static class ReflectionAccessor extends HttpConstants {
        private Method setRequestHeaderMethod = NO_METHOD;
        private Method setHeaderMethod = NO_METHOD;
        private Method getRequestHeadersMethod = NO_METHOD;
        private Field axisOpField = NO_FIELD;
        private Method getAxisServiceMethod = NO_METHOD;
        private Method getAxisServiceNameMethod = NO_METHOD;
        private Method axisOperationNameMethod = NO_METHOD;
        private Field outerInstanceField = NO_FIELD;
        private Method getPacketMethod = NO_METHOD;
        private Method getPacketMethodAlt = NO_METHOD;

        public Object getRequestHeaders(boolean force, Object requestContext) {
            // The method is looked up by name with no parameter types on the runtime class of the
            // argument.
            this.getRequestHeadersMethod = lookupMethod(this.getRequestHeadersMethod, requestContext.getClass(), "getRequestHeaders");
            return invoke(force, this.getRequestHeadersMethod, requestContext);
        }

        public void setRequestHeader(boolean force, Object o, String name, String value) {
            this.setRequestHeaderMethod = resolveMethod(this.setRequestHeaderMethod, o.getClass(), "setRequestHeader", String.class, String.class);
            invoke(force, this.setRequestHeaderMethod, o, name, value);
        }

        /**
         * The lookup runs only while the placeholder is still set. It first searches for an
         * org.apache.http.HttpMessage supertype to look up setHeader on; if none is found, it
         * falls back to the runtime class.
         */
        public void setHeader(boolean force, Object o, String name, String value) {
            if (this.setHeaderMethod == NO_METHOD) {
                LookupResult lookup = MethodLookup.findSupertype(o.getClass(), "org.apache.http.HttpMessage");
                this.setHeaderMethod = MethodLookup.findMethod(lookup.value != null ? lookup.value : o.getClass(), "setHeader", String.class, String.class).value;
            }

            invoke(force, this.setHeaderMethod, o, name, value);
        }

        /**
         * axisOp is looked up on the enhanced class and read from the operation client instance.
         */
        public Object getAxisOp(boolean force, Class enhancedClass, Object axisOperationClient) {
            this.axisOpField = resolveField(this.axisOpField, enhancedClass, "axisOp");
            return readField(force, this.axisOpField, axisOperationClient);
        }

        public Object getAxisOperationName(boolean force, Object axisOperation) {
            this.axisOperationNameMethod = resolveMethod(this.axisOperationNameMethod, axisOperation.getClass(), "getName");
            return invoke(force, this.axisOperationNameMethod, axisOperation);
        }

        /**
         * Two reflective hops: the operation's getAxisService, then getName on the result. A null
         * service ends with null before the second lookup.
         */
        public Object getAxisServiceName(boolean force, Object axisOperation) {
            this.getAxisServiceMethod = resolveMethod(this.getAxisServiceMethod, axisOperation.getClass(), "getAxisService");
            Object axisService = invoke(force, this.getAxisServiceMethod, axisOperation);
            if (axisService != null) {
                this.getAxisServiceNameMethod = resolveMethod(this.getAxisServiceNameMethod, axisService.getClass(), "getName");
                return invoke(force, this.getAxisServiceNameMethod, axisService);
            } else {
                return null;
            }
        }

        /**
         * this$0 is the field javac adds to a non-static inner class to hold its enclosing
         * instance.
         */
        public Object getOuterInstance(boolean force, Class enhancedClass, Object obj) {
            this.outerInstanceField = resolveField(this.outerInstanceField, enhancedClass, "this$0");
            return readField(force, this.outerInstanceField, obj);
        }

        /**
         * The synchronous and alternate packet reads cache their Method in separate fields, so a
         * lookup made for one hooked class is not reused for the other.
         */
        public Object getPacket(boolean force, Class enhancedClass, Object fiber) {
            this.getPacketMethod = resolveMethod(this.getPacketMethod, enhancedClass, "getPacket");
            return invoke(force, this.getPacketMethod, fiber);
        }

        public Object getPacketAlt(boolean force, Class enhancedClass, Object fiber) {
            this.getPacketMethodAlt = resolveMethod(this.getPacketMethodAlt, enhancedClass, "getPacket");
            return invoke(force, this.getPacketMethodAlt, fiber);
        }
    }

    /**
     * payload 0 means no interception was entered and none needs exiting.
     */
    private static class InterceptionHandle {
        public long payload;
    }

    /**
     * Named payload for one web-service operation; timing and id are filled in at construction,
     * which happens when the call is entered.
     */
    private static class WebServicePayload extends BasePayloadInfo {
        public WebServicePayload(ProbeContext3 contextImpl, String operation) {
            super(contextImpl, operation);
            ProbeHandler.fillTimingAndId(contextImpl, this);
        }

        @Override
        public int getType() {
            return -33;
        }
    }

    /**
     * Subclasses name the service class in loadServiceClass. getServiceName is looked up on it
     * once in the constructor. Because loadServiceClass runs during the superclass constructor,
     * subclass instance fields are not yet set when it runs.
     */
    public abstract static class ServiceNameResolver {
        private final Class serviceClass;
        private final Method getServiceNameMethod;

        /**
         * Any failure is passed to ProbeHandler.handleThrowable and leaves both fields null, after
         * which getServiceName returns null for every port.
         */
        public ServiceNameResolver() {
            Method getServiceNameMethod = null;
            Class serviceClass = null;

            try {
                serviceClass = this.loadServiceClass();
                getServiceNameMethod = MethodLookup.findMethod(serviceClass, "getServiceName", new Class[0]).value;
            } catch (Throwable e) {
                ProbeHandler.handleThrowable(e);
            }

            this.serviceClass = serviceClass;
            this.getServiceNameMethod = getServiceNameMethod;
        }

        /**
         * Returns null for a port that is not an instance of the service class, when lookup
         * failed, or when the reflective call throws.
         */
        public Object getServiceName(Object port) {
            if (this.serviceClass != null && this.getServiceNameMethod != null && this.serviceClass.isInstance(port)) {
                try {
                    return this.getServiceNameMethod.invoke(port, WebServiceProbe.OBJECTS_NO_PARAMETERS);
                } catch (Throwable e) {
                    return null;
                }
            } else {
                return null;
            }
        }

        /**
         * May throw ClassNotFoundException when the service API is absent; the constructor catches
         * it.
         */
        protected abstract Class loadServiceClass() throws ClassNotFoundException;
    }
}
