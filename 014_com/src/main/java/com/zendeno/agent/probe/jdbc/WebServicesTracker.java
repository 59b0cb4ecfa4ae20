/*
 * Traces web-service calls made through JAX-WS (Service, Dispatch and proxies), Apache HttpClient,
 * Axis2 and CXF, and the JDK HTTP server handler, by declaring interception points and the
 * callbacks they reach. Each entry callback pushes a CallFrame or TimingFrame onto a per-thread
 * frames stack, and the matching exit callback pops it, records the payload and leaves any call
 * site it entered. While a CallFrame with a call site is on top, the header callbacks write that
 * call site's string under headerName into the outgoing request. On the receiving side,
 * onIncomingHeaders reads the header back. Service names and call sites that must cross threads
 * are kept in the two maps built with weakKeys().
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.AbstractProbeRegistry;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.annotations.FlaggedMethod;
import com.zendeno.agent.probe.annotations.FlaggedMethods;
import com.zendeno.agent.probe.recording.EventRecorder;
import com.zendeno.agent.probe.recording.ProbeContext;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.RemoteCallSite;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.collections.FifoQueue;
import com.zendeno.agent.util.reflect.AccessUtil;
import com.zendeno.agent.util.reflect.ClassHandle;
import com.zendeno.agent.util.reflect.MethodInvoker;
import com.zendeno.agent.util.reflect.SafeReflector;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.util.collections.common.maps.CacheMapBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import javax.xml.namespace.QName;

/**
 * Marks the handler named addHeader, which getInterceptionMethods registers for
 * MessageHeader.print only under a condition, with the same flag value that definition uses.
 */
@FlaggedMethods(methods = @FlaggedMethod(name = "addHeader", flags = 6144))
public class WebServicesTracker extends AbstractProbe
{
    /**
     * Default value of headerName, taken by the no-argument constructor, so the same name is
     * written on outgoing calls and looked up on incoming ones.
     */
    public static final String CS_HEADER_NAME = "X-ejt-ws-cs";
    public static final String PS_HEADER_NAME = "X-ejt-pws";

    /**
     * Telemetry type indexes passed to addCountTelemetry, addAverageDurationTelemetry,
     * getLabelPrefix and recordPayload; 0 and 1 follow the order of the names given to
     * customTypeNames.
     */
    private static final int SYNC_CALL = 0;
    private static final int ASYNC_CALL = 1;

    /**
     * Slash-separated JVM name, used for the Service definitions; several later definitions pass
     * dotted names instead.
     */
    private static final String SERVICE_CLASS_NAME = "javax/xml/ws/Service";
    private static final String GET_PORT_METHOD = "getPort";
    private static final String CREATE_DISPATCH_METHOD = "createDispatch";
    private static final String INVOKE_ASYNC_METHOD = "invokeAsync";
    private static final String INVOKE_METHOD = "invoke";

    /**
     * Header both written by the outgoing hooks and read by onIncomingHeaders, so two instances
     * built with different names will not see each other's values.
     */
    private final String headerName;
    /**
     * Maps a port or dispatch object to the name returned by Service.getServiceName; filled by
     * rememberServiceName and read when a call on that object builds its payload label.
     */
    private final Map<Object, String> serviceNames = new CacheMapBuilder().weakKeys().makeMap();
    /**
     * Hands call sites from the thread that starts a call to the code that completes it:
     * beginExecute keys them by the Axis2 client and storeCallSite by the packet, and
     * completeExecute and completePacketCall remove them.
     */
    private final Map<Object, CallSite> callSites = new CacheMapBuilder().weakKeys().makeMap();
    /**
     * Gives each thread its own ThreadContext on first get, so the frames stack is confined to one
     * thread and an entry callback and its exit callback must run on the same thread to stay
     * paired.
     */
    private final ThreadLocal<ThreadContext> threadContexts = new ThreadLocal<ThreadContext>()
    {
        // Binds the context to the enclosing probe instance, which CachedHandle receives through
        // the constructor.
        protected ThreadContext createContext()
        {
            return new ThreadContext(WebServicesTracker.this);
        }

        @Override
        protected ThreadContext initialValue()
        {
            return createContext();
        }
    };

    public WebServicesTracker()
    {
        headerName = CS_HEADER_NAME;
    }

    /**
     * Allows a header name other than CS_HEADER_NAME; that one name is used both for writing and
     * for reading.
     */
    public WebServicesTracker(String headerName)
    {
        this.headerName = headerName;
    }

    /**
     * The fixed definitions are copied into an ArrayList because the list from Arrays.asList has a
     * fixed size, and the conditional and per-implementation definitions are appended to it
     * afterwards. Handlers are named by string, and each definition chooses which call arguments
     * reach the handler through entryParameters or exitParameters.
     */
    public InterceptionDefinition[] getInterceptionMethods()
    {
        // Each getPort overload selects, with exitParameters, the position of its Class parameter:
        // index 1 after a QName, otherwise index 0. The handler therefore always gets the service
        // interface.
        List<InterceptionDefinition> methods = new ArrayList<InterceptionDefinition>(Arrays.asList(new InterceptionDefinition(SERVICE_CLASS_NAME,
                CREATE_DISPATCH_METHOD, "(Ljavax/xml/namespace/QName;Ljava/lang/Class;Ljavax/xml/ws/Service$Mode;)Ljavax/xml/ws/Dispatch;",
                70656).handler(
                CREATE_DISPATCH_METHOD), new InterceptionDefinition(SERVICE_CLASS_NAME,
                CREATE_DISPATCH_METHOD, "(Ljavax/xml/namespace/QName;Ljava/lang/Class;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;",
                70656).handler(
                CREATE_DISPATCH_METHOD), new InterceptionDefinition(SERVICE_CLASS_NAME,
                CREATE_DISPATCH_METHOD, "(Ljavax/xml/ws/EndpointReference;Ljava/lang/Class;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;",
                70656).handler(CREATE_DISPATCH_METHOD),
                new InterceptionDefinition(SERVICE_CLASS_NAME, CREATE_DISPATCH_METHOD,
                        "(Ljavax/xml/namespace/QName;Ljavax/xml/bin/JAXBContext;Ljavax/xml/ws/Service$Mode;)Ljavax/xml/ws/Dispatch;",
                        70656).handler(CREATE_DISPATCH_METHOD),
                new InterceptionDefinition(SERVICE_CLASS_NAME,
                        CREATE_DISPATCH_METHOD,
                        "(Ljavax/xml/namespace/QName;Ljavax/xml/bin/JAXBContext;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;",
                        70656).handler(CREATE_DISPATCH_METHOD),
                new InterceptionDefinition(SERVICE_CLASS_NAME,
                        CREATE_DISPATCH_METHOD,
                        "(Ljavax/xml/ws/EndpointReference;Ljavax/xml/bin/JAXBContext;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;",
                        70656).handler(CREATE_DISPATCH_METHOD),
                new InterceptionDefinition(SERVICE_CLASS_NAME,
                        GET_PORT_METHOD,
                        "(Ljavax/xml/namespace/QName;Ljava/lang/Class;)Ljava/lang/Object;", 70656).exitParameters(new int[]{1}).handler(GET_PORT_METHOD),
                new InterceptionDefinition(SERVICE_CLASS_NAME,
                        GET_PORT_METHOD,
                        "(Ljavax/xml/namespace/QName;Ljava/lang/Class;[Ljavax/xml/ws/WebServiceFeature;)Ljava/lang/Object;", 70656).exitParameters(new int[]{1}).handler(
                        GET_PORT_METHOD),
                new InterceptionDefinition(SERVICE_CLASS_NAME,
                        GET_PORT_METHOD,
                        "(Ljava/lang/Class;)Ljava/lang/Object;", 70656).exitParameters(new int[]{0}).handler(GET_PORT_METHOD),
                new InterceptionDefinition(SERVICE_CLASS_NAME,
                        GET_PORT_METHOD,
                        "(Ljava/lang/Class;[Ljavax/xml/ws/WebServiceFeature;)Ljava/lang/Object;", 70656).exitParameters(new int[]{0}).handler(GET_PORT_METHOD),
                new InterceptionDefinition("javax/xml/ws/EndpointReference",
                        GET_PORT_METHOD,
                        "(Ljava/lang/Class;[Ljavax/xml/ws/WebServiceFeature;)Ljava/lang/Object;", 70656).exitParameters(new int[]{0}).handler(GET_PORT_METHOD),

                // Apache HttpClient methods
                new InterceptionDefinition("org/apache/commons/httpclient/HttpClient", "executeMethod",
                        "(Lorg/apache/commons/httpclient/HostConfiguration;Lorg/apache/commons/httpclient/HttpMethod;Lorg/apache/commons/httpclient/HttpState;)I",
                        6144).handler("executeHttp").entryParameters(
                        new int[]{1}),

                new InterceptionDefinition("org.apache.http.impl.client.AbstractHttpClient", "execute",
                        "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/HttpResponse;",
                        6144).handler("executeHttp4").entryParameters(
                        new int[]{1}),

                new InterceptionDefinition("org.apache.http.impl.client.AbstractHttpClient", "doExecute",
                        "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;",
                        6144).handler("executeHttp4").entryParameters(
                        new int[]{1}),

                new InterceptionDefinition("org.apache.http.impl.client.MinimalHttpClient", "doExecute",
                        "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;",
                        6144).handler("executeHttp4").entryParameters(
                        new int[]{1}),

                new InterceptionDefinition("org.apache.http.impl.client.InternalHttpClient", "doExecute",
                        "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;",
                        6144).handler("executeHttp4").entryParameters(
                        new int[]{1}),

                // JDK HTTP server handler
                new InterceptionDefinition("com/sun/xml/internal/ws/transport/http/server/WSHttpHandler",
                        "handle",
                        "(Lcom/sun/net/httpserver/HttpExchange;)V", 16384).handler("handle").entryParameters(new int[]{0})));

        // Header injection through MessageHeader.print is registered only when the recorder is not
        // an EventRecorder.
        if (!(contextImpl.getRecorder() instanceof EventRecorder))
        {
            // Hooks the print method of MessageHeader and routes it to the flagged addHeader
            // handler.
            methods.add(new InterceptionDefinition("sun/net/www/MessageHeader", "print", "(Ljava/io/PrintStream;)V",
                    6144).handler("addHeader"));
        }

        // The same constructor is hooked under both the JDK-bundled com.sun.xml.internal package
        // and the standalone com.sun.xml package, and each passes its Map argument at index 1 to
        // initClientTransport.
        methods.add(new InterceptionDefinition("com.sun.xml.internal.ws.transport.http.client.HttpClientTransport", "<init>",
                "(Lcom/sun/xml/internal/ws/api/message/Packet;Ljava/util/Map;)V", 6144).handler("initClientTransport").entryParameters(new int[]{1}));

        methods.add(new InterceptionDefinition("com.sun.xml.ws.transport.http.client.HttpClientTransport", "<init>",
                "(Lcom/sun/xml/ws/api/message/Packet;Ljava/util/Map;)V", 6144).handler("initClientTransport").entryParameters(new int[]{1}));

        //Axis2 client method
        methods.add(new InterceptionDefinition("org.apache.axis2.client.OperationClient", "execute",
                "(Z)V", 16640).handler("axisExecute").entryParameters(new int[]{0}));
        // The non-blocking worker's run takes no parameters; completeExecute finds its client
        // through the worker's enclosing instance instead.
        methods.add(new InterceptionDefinition("org.apache.axis2.description.OutInAxisOperationClient$NonBlockingInvocationWorker",
                "run", "()V",
                16640).handler("axisNonBlocking"));

        // Proxy and dispatch hooks for four JAX-WS stacks: the JDK-internal reference
        // implementation, the standalone one, Axis2 JAX-WS and CXF.
        methods.addAll(Arrays.asList(proxyInterceptionMethods("com/sun/xml/internal/ws/client/sei/SEIStub",
                "com/sun/xml/internal/ws/client/dispatch/DispatchImpl")));
        methods.addAll(Arrays.asList(proxyInterceptionMethods("com/sun/xml/ws/client/sei/SEIStub", "com/sun/xml/ws/client/dispatch/DispatchImpl")));
        methods.addAll(Arrays.asList(proxyInterceptionMethods("org/apache/axis2/jaxws/client/proxy/JAXWSProxyHandler",
                "org/apache/axis2/jaxws/client/dispatch/BaseDispatch")));
        methods.addAll(Arrays.asList(proxyInterceptionMethods("org/apache/cxf/jaxws/JaxWsClientProxy",
                "org/apache/cxf/jaxws/DispatchImpl")));
        // Async hooks are added only for the two reference-implementation stacks, paired with each
        // stack's Fiber class.
        methods.addAll(Arrays.asList(asyncInterceptionMethods("com/sun/xml/internal/ws/client/Stub",
                "com/sun/xml/internal/ws/api/pipe/Fiber")));
        methods.addAll(Arrays.asList(asyncInterceptionMethods("com/sun/xml/ws/client/Stub",
                "com/sun/xml/ws/api/pipe/Fiber")));

        // The CXF async request producer's constructor passes its CXFHttpRequest at index 0 to
        // cxfInitAsync.
        methods.add(new InterceptionDefinition("org.apache.cxf.transport.http.asyncclient.CXFHttpAsyncRequestProducer",
                "<init>", "(Lorg/apache/cxf/transport/http/asyncclient/CXFHttpRequest;Lorg/apache/cxf/transport/http/asyncclient/SharedOutputBuffer;)V", 6144).handler("cxfInitAsync")
                .entryParameters(new int[]{0}));

        // Sizes the target array to the list, so toArray fills it and returns it directly.
        return methods.toArray(new InterceptionDefinition[methods.size()]);
    }

    /**
     * Builds five definitions for one stack: the stub's InvocationHandler.invoke, and the
     * dispatch's invoke, invokeOneWay and both invokeAsync overloads, which share a single
     * handler.
     */
    private InterceptionDefinition[] proxyInterceptionMethods(String stub, String dispatch)
    {
        // entryParameters(0, 1) passes the proxy and the Method from the InvocationHandler call.
        return new InterceptionDefinition[] {
                new InterceptionDefinition(stub,
                                "invoke",
                                "(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;", 16640)
                        .handler("invocationHandler").entryParameters(0, 1),

                new InterceptionDefinition(dispatch, INVOKE_METHOD, "(Ljava/lang/Object;)Ljava/lang/Object;",
                        16640).handler("invoke_invoke"),

                new InterceptionDefinition(dispatch, "invokeOneWay",
                        "(Ljava/lang/Object;)V", 16640).handler("invoke_invokeOneWay"),

                new InterceptionDefinition(dispatch, INVOKE_ASYNC_METHOD,
                        "(Ljava/lang/Object;)Ljavax/xml/ws/Response;", 16640).handler(INVOKE_ASYNC_METHOD),

                new InterceptionDefinition(dispatch, INVOKE_ASYNC_METHOD,
                        "(Ljava/lang/Object;Ljavax/xml/ws/AsyncHandler;)Ljava/util/concurrent/Future;", 16640).handler(INVOKE_ASYNC_METHOD)
        };
    }

    /**
     * Builds three definitions for one stack: the stub's two processAsync overloads, which share
     * javaProcessAsync, and the fiber's run.
     */
    private InterceptionDefinition[] asyncInterceptionMethods(String stub, String fiber)
    {
        // The Packet sits at index 0 in the first processAsync overload and at index 1 in the
        // second. The entryParameters keep it as the handler's argument in both cases.
        return new InterceptionDefinition[] {
                new InterceptionDefinition(stub, "processAsync",
                        "(Lcom/sun/xml/internal/ws/api/message/Packet;" +
                                "Lcom/sun/xml/internal/ws/client/RequestContext;" +
                                "Lcom/sun/xml/internal/ws/api/pipe/Fiber$CompletionCallback;" +
                                ")V", 6144).handler("javaProcessAsync").entryParameters(new int[]{0}),

                new InterceptionDefinition(stub, "processAsync",
                        "(Lcom/sun/xml/internal/ws/client/AsyncResponseImpl;" +
                                "Lcom/sun/xml/internal/ws/api/message/Packet;" +
                                "Lcom/sun/xml/internal/ws/client/RequestContext;" +
                                "Lcom/sun/xml/internal/ws/api/pipe/Fiber$CompletionCallback;" +
                                ")V", 6144).handler("javaProcessAsync").entryParameters(new int[]{1}),

                new InterceptionDefinition(fiber, "run",
                        "()V", 16640).handler("javaFiberRun")
        };
    }

    @Override
    public ProbeMetaData getMetaData()
    {
        // Enables payload, event and telemetry recording, with one count series per call kind and
        // an average duration for synchronous calls only.
        ProbeMetaData metaData = ProbeMetaData.create("Web Services").payload(true).events(true).telemetry(true);
        metaData.startTelemetryGroup("Web Service Calls");
        metaData.addCountTelemetry("Synchronous Calls", new int[] {SYNC_CALL}, "sc", false);
        metaData.addCountTelemetry("Asynchronous Calls", new int[] {ASYNC_CALL}, "ac", false);
        metaData.startTelemetryGroup("Call Duration");
        metaData.addAverageDurationTelemetry("Average Synchronous Call Duration", new int[] {SYNC_CALL}, "sd", false);
        // These names are given in the order of SYNC_CALL and ASYNC_CALL, so
        // getLabelPrefix(ASYNC_CALL) refers to the second one.
        metaData.customTypeNames("Synchronous", "Asynchronous");
        // Requests operation formatting for payload names such as Service.operation, which the
        // entry callbacks build.
        metaData.formatPayloadOperation(true);
        return metaData;
    }

    /**
     * Only records the service name; it pushes no frame and so needs no exit callback.
     */
    public void onServiceCreated(Object serviceObject, Class serviceClass, Object service)
    {
        rememberServiceName(service, serviceObject);
    }

    public void onDispatchCreated(Object serviceObject, Class serviceClass, Object service, Class dispatchClass)
    {
        rememberServiceName(service, serviceObject);
        // The dispatch object's runtime class becomes the registry key, and the requested
        // dispatchClass name becomes its display name, so both must be present.
        if (serviceObject != null && dispatchClass != null)
        {
            Class serviceObjectClass = serviceObject.getClass();
            AbstractProbeRegistry registry = contextImpl.getRecorderEvents();
            // The display name is registered only when lookup finds no id for this class yet.
            if (registry.lookup(serviceObjectClass) == null)
            {
                registry.store(serviceObjectClass, 12);
                registry.registerDisplayName(serviceObjectClass, dispatchClass.getName(), 12);
            }
        }
    }

    /**
     * Pairs with onIncomingHeaders, which pushes a TimingFrame in every case, so this pop stays
     * balanced even when no header was found. A startTime of 0 means no interception method was
     * entered, and then nothing is exited.
     */
    public void onInvocationExit(Class clazz)
    {
        ThreadContext threadContext = getThreadContext();
        if (!threadContext.frames.isEmpty())
        {
            Object o = threadContext.frames.pop();
            if (o instanceof TimingFrame)
            {
                TimingFrame timingFrame = (TimingFrame)o;
                if (timingFrame.startTime != 0L)
                {
                    threadContext.threadManager.exitInterceptionMethod(timingFrame.startTime, null);
                }
            }
        }
    }

    /**
     * Looks for an incoming call-site header on the server side. Only the first value in the
     * header's list is parsed, and a value that RemoteCallSite.parse rejects (returning null)
     * leaves startTime at 0.
     */
    public void onIncomingHeaders(Class clazz, Object service, Object context)
    {
        ThreadContext threadContext = getThreadContext();
        TimingFrame frame = new TimingFrame();
        if (isTracking() && context != null)
        {
            // Calls getRequestHeaders on the context through HeaderAccessor; only a Map result
            // whose entry for headerName is a non-empty List with a non-null first element is
            // used.
            Object headers = threadContext.readRequestHeader(context);
            if (headers instanceof Map)
            {
                Object headerValue = ((Map)headers).get(headerName);
                if (headerValue instanceof List)
                {
                    List headerList = (List)headerValue;
                    if (!headerList.isEmpty() && headerList.get(0) != null)
                    {
                        RemoteCallSite key = RemoteCallSite.parse(headerList.get(0).toString());
                        if (key != null)
                        {
                            frame.startTime = threadContext.threadManager.enterInterceptionMethod(key, 4, false);
                        }
                    }
                }
            }
        }

        // Pushed even when tracking is off or no header matched, so the pop in onInvocationExit
        // always finds this frame.
        threadContext.frames.push(frame);
    }

    /**
     * Loads javax.xml.ws.Service through the class loader of the first service seen on this
     * thread, and caches it along with the getServiceName invoker in the ThreadContext. A later
     * service whose Service class comes from another loader fails isInstance and is skipped. Any
     * Throwable is swallowed, which leaves no name; callers then fall back to a label built from
     * the method, or to no payload at all.
     */
    private void rememberServiceName(Object service, Object serviceObject)
    {
        try
        {
            if (service != null)
            {
                ThreadContext context = getThreadContext();
                if (context.serviceClass == null)
                {
                    context.serviceClass = Class.forName("javax.xml.ws.Service", true, service.getClass().getClassLoader());
                }
                if (context.serviceNameMethod == null)
                {
                    context.serviceNameMethod = AccessUtil.method(context.serviceClass, "getServiceName", new Class[0]);
                }

                // The name is stored under the port or dispatch object, not under the Service,
                // because the later invoke callbacks receive only that object.
                if (serviceObject != null && context.serviceClass.isInstance(service))
                {
                    Object serviceName = context.serviceNameMethod.invoke(service);
                    if (serviceName != null)
                    {
                        serviceNames.put(serviceObject, serviceName.toString());
                    }
                }
            }
        }
        catch (Throwable e)
        {
            // ignore
        }
    }

    /**
     * Adds the header through a reflective add(String, String) method, which is resolved from the
     * first header object's class and cached for this thread. Nothing is written unless the
     * innermost frame is a CallFrame holding a call site.
     */
    public void addRequestHeader(Class clazz, Object header)
    {
        if (isTracking())
        {
            ThreadContext context = getThreadContext();
            if (!context.frames.isEmpty())
            {
                Object o = context.frames.peek();
                if (o instanceof CallFrame)
                {
                    CallFrame frame = (CallFrame)o;
                    if (frame.callSite != null)
                    {
                        if (context.addHeaderMethod == null)
                        {
                            context.addHeaderMethod = AccessUtil.method(header.getClass(), "add", String.class, String.class);
                        }
                        // Writes the agent-side string of the call site opened by the enclosing
                        // call, which links the remote side to this call.
                        context.addHeaderMethod.invoke(header, headerName, frame.callSite.getRemoteStringInAgent());
                    }
                }
            }
        }
    }

    /**
     * Replaces any values already under headerName with a single-element list that holds the
     * current call site string.
     */
    public void writeHeaderMap(Class clazz, Object device, Map<String, List<String>> headerMap)
    {
        if (headerMap != null && isTracking())
        {
            ThreadContext threadContext = getThreadContext();
            if (!threadContext.frames.isEmpty())
            {
                Object o = threadContext.frames.peek();
                if (o instanceof CallFrame)
                {
                    CallFrame callFrame = (CallFrame)o;
                    if (callFrame.callSite != null)
                    {
                        List<String> value = new ArrayList<String>(1);
                        value.add(callFrame.callSite.getRemoteStringInAgent());
                        headerMap.put(headerName, value);
                    }
                }
            }
        }
    }

    /**
     * Writes the header through setRequestHeader(String, String), found reflectively on the
     * message's class by HeaderAccessor.
     */
    public void setRequestHeader(Class clazz, Object device, Object message)
    {
        if (message != null && isTracking())
        {
            ThreadContext threadContext = getThreadContext();
            if (!threadContext.frames.isEmpty())
            {
                Object o = threadContext.frames.peek();
                if (o instanceof CallFrame)
                {
                    CallFrame callFrame = (CallFrame)o;
                    if (callFrame.callSite != null)
                    {
                        threadContext.writeRequestHeader(message, headerName, callFrame.callSite.getRemoteStringInAgent());
                    }
                }
            }
        }
    }

    /**
     * Forwards to writeOutgoingHeader only when the innermost frame is a CallFrame;
     * writeOutgoingHeader then also checks that frame's call site.
     */
    public void onOutgoingHeader(Class clazz, Object device, Object packet)
    {
        if (packet != null && isTracking())
        {
            ThreadContext threadContext = getThreadContext();
            if (!threadContext.frames.isEmpty())
            {
                Object o = threadContext.frames.peek();
                if (o instanceof CallFrame)
                {
                    CallFrame callFrame = (CallFrame)o;
                    writeOutgoingHeader(packet, threadContext, callFrame);
                }
            }
        }
    }

    /**
     * Sets the header on the packet through HeaderAccessor.setHeader; a frame without a call site
     * writes nothing.
     */
    public void writeOutgoingHeader(Object packet, ThreadContext threadContext, CallFrame callFrame)
    {
        if (callFrame.callSite != null)
        {
            threadContext.writeHeader(packet, headerName, callFrame.callSite.getRemoteStringInAgent());
        }
    }

    /**
     * Opens a frame for a proxy call only when the innermost frame is not already a CallFrame, so
     * a proxy call that reaches a dispatch or transport hook yields one event and one call site.
     * In every other case an empty frame is still pushed to keep the later finishCall balanced.
     */
    public void onProxyInvoke(Class clazz, Object dispatch, Object o, Method method)
    {
        CallFrame frame = new CallFrame();

        boolean recording = contextImpl.isEnabled();
        boolean tracking = isTracking();
        ThreadContext threadContext = getThreadContext();
        FifoQueue<Object> frames = threadContext.frames;

        if ((recording || tracking) && (frames.isEmpty() || !(frames.peek() instanceof CallFrame)))
        {
            if (recording)
            {
                String serviceName = this.serviceNames.get(o);
                // Return types assignable to Future get the async label prefix in the payload
                // name; other return types get an empty prefix.
                String op = method.getReturnType() != null && Future.class.isAssignableFrom(method.getReturnType()) ?
                        metaData.getEventMetaData().getLabelPrefix(WebServicesTracker.ASYNC_CALL) : "";
                if (serviceName != null)
                {
                    // With a remembered service name "EchoService" and method "echo", a
                    // synchronous call is labelled "EchoService.echo"; without a name, the label
                    // falls back to methodName, the declaring class plus method.
                    frame.payload = new WebServicePayload(contextImpl, op + serviceName + "." + method.getName());
                }
                else
                {
                    frame.payload = new WebServicePayload(contextImpl, op + methodName(method));
                }
            }
            if (tracking)
            {
                // The call site counts as async only when the return type is exactly Future or
                // javax.xml.ws.Response, a narrower test than the one used for the payload prefix.
                boolean async = method.getReturnType() == Future.class ||
                        method.getReturnType().getName().equals("javax.xml.ws.Response");
                frame.callSite = threadContext.threadManager.enterCallSite(clazz.getName(), "invoke", async);
            }
        }

        frames.push(frame);
    }

    public void beginInvoke(String methodName, Class clazz, Object device)
    {
        // Synchronous entry point; the methodName given here becomes the call-site method name
        // when tracking.
        beginCall(methodName, clazz, device, false);
    }

    public void endInvoke(String methodName, Class clazz)
    {
        finishCall();
    }

    public void beginAsyncInvoke(Class clazz, Object device)
    {
        // Async entry point; the call site is named invokeAsync and flagged async.
        beginCall(INVOKE_ASYNC_METHOD, clazz, device, true);
    }

    public void onExecuteExit(Class clazz)
    {
        finishCall();
    }

    /**
     * Opens a new frame when the innermost frame is not a CallFrame. Unlike onProxyInvoke, it
     * creates a payload only when a service name is known for the device.
     */
    public void beginCall(String methodName, Class clazz, Object device, boolean async)
    {
        CallFrame frame = new CallFrame();
        boolean recording = contextImpl.isEnabled();
        boolean tracking = isTracking();
        ThreadContext threadContext = getThreadContext();
        FifoQueue<Object> frames = threadContext.frames;

        if (recording || tracking)
        {
            if (frames.isEmpty() || !(frames.peek() instanceof CallFrame))
            {
                if (recording)
                {
                    String serviceName = this.serviceNames.get(device);
                    if (serviceName != null)
                    {
                        String prefix = async ? metaData.getEventMetaData().getLabelPrefix(WebServicesTracker.ASYNC_CALL) : "";
                        frame.payload = new WebServicePayload(contextImpl, prefix + serviceName);
                    }
                }
                if (tracking)
                {
                    frame.callSite = threadContext.threadManager.enterCallSite(clazz.getName(), methodName, async);
                }
            }
            else
            {
                // A nested call borrows the outer frame's call site so the header callbacks still
                // see it on top of the stack, and it is marked completed so that finishCall exits
                // the call site only once, for the outer frame.
                if (tracking)
                {
                    frame.callSite = ((CallFrame)frames.peek()).callSite;
                    frame.completed = true;
                }
            }
        }

        frames.push(frame);
    }

    /**
     * The Axis2 counterpart of beginCall. It reads the operation from the client's axisOp field
     * and labels the payload from the operation's QName and the service name with its trailing
     * digits stripped. The nesting and borrowing rules are the same as in beginCall.
     */
    public void beginExecute(Class clazz, Object device, boolean async)
    {
        CallFrame frame = new CallFrame();
        boolean recording = contextImpl.isEnabled();
        boolean tracking = isTracking();
        ThreadContext threadContext = getThreadContext();
        FifoQueue<Object> frames = threadContext.frames;

        if (recording || tracking)
        {
            if (frames.isEmpty() || !(frames.peek() instanceof CallFrame))
            {
                if (recording && device != null)
                {
                    String serviceName = null;
                    QName operationName = null;
                    // Each reflective step may yield null or a value of the wrong type; the
                    // payload is then skipped, but the call site is still opened when tracking.
                    Object axisOperation = threadContext.getAxisOperation(clazz, device);
                    if (axisOperation != null)
                    {
                        Object name = threadContext.getOperationName(axisOperation);
                        if (name instanceof QName)
                        {
                            operationName = (QName)name;
                            Object service = threadContext.getAxisServiceName(axisOperation);
                            if (service instanceof String)
                            {
                                serviceName = stripSuffixDigits((String)service);
                            }
                        }
                    }
                    if (operationName != null)
                    {
                        String prefix = async ? "" : metaData.getEventMetaData().getLabelPrefix(WebServicesTracker.ASYNC_CALL);
                        String name;

                        if (serviceName == null)
                        {
                            // Without a service name the QName's own string is used, which is
                            // "{namespace}local", or just the local part when the namespace is
                            // empty.
                            name = prefix + operationName;
                        }
                        else if (operationName.getNamespaceURI() == null || operationName.getNamespaceURI().length() == 0)
                        {
                            name = prefix + serviceName + "." + operationName.getLocalPart();
                        }
                        else
                        {
                            // For example, namespace "urn:echo", service "EchoService12" and local
                            // part "ping" give "{urn:echo}EchoService.ping" after the prefix.
                            name = prefix + "{" + operationName.getNamespaceURI() + "}" + serviceName + "." + operationName.getLocalPart();
                        }
                        frame.payload = new WebServicePayload(contextImpl, name);
                    }
                }
                if (tracking)
                {
                    frame.callSite = threadContext.threadManager.enterCallSite(clazz.getName(), "execute", !async);
                }
            }
            else
            {
                if (tracking)
                {
                    frame.callSite = ((CallFrame)frames.peek()).callSite;
                    frame.completed = true;
                }
            }

            // Stores the call site under the client object only when its class name is exactly
            // OutInAxisOperationClient, so completeExecute can find it again from the worker; a
            // subclass is not matched.
            if (!async && tracking && frame.callSite != null && device != null)
            {
                if (device.getClass().getName().equals("org.apache.axis2.description.OutInAxisOperationClient"))
                {
                    this.callSites.put(device, frame.callSite);
                }
            }
        }

        frames.push(frame);
    }

    /**
     * Looks up the worker's enclosing OutInAxisOperationClient through its this$0 field and takes
     * out the call site that beginExecute stored for that client. The frame is marked completed
     * because the thread that started the call owns that call site; a missing entry leaves
     * callSite null.
     */
    public void completeExecute(Class clazz, Object worker)
    {
        CallFrame frame = new CallFrame();
        boolean tracking = isTracking();
        ThreadContext threadContext = getThreadContext();
        FifoQueue<Object> frames = threadContext.frames;

        if (tracking && worker != null)
        {
            Object client = threadContext.getOuterInstance(clazz, worker);
            if (client != null)
            {
                frame.callSite = this.callSites.remove(client);
                frame.completed = true;
            }
        }

        frames.push(frame);
    }

    public void onGetPortExit(Class clazz)
    {
        finishCall();
    }

    /**
     * Acts only when this thread has no open frames, that is, when the call does not nest in
     * another traced call. The getPacket invoker is resolved from the first class seen and cached
     * per thread, and the call site stored under the same packet by storeCallSite is removed and
     * carried without being exited here.
     */
    public void completePacketCall(Class clazz, Object pipe)
    {
        CallFrame frame = new CallFrame();
        boolean tracking = isTracking();
        ThreadContext threadContext = getThreadContext();
        FifoQueue<Object> frames = threadContext.frames;

        if (tracking && frames.isEmpty())
        {
            if (threadContext.getPacketMethod == null)
            {
                threadContext.getPacketMethod = AccessUtil.method(clazz, "getPacket", new Class[0]);
            }
            Object packet = threadContext.getPacketMethod.invoke(pipe);
            if (packet != null)
            {
                frame.callSite = this.callSites.remove(packet);
                frame.completed = true;
            }
        }

        frames.push(frame);
    }

    /**
     * Writes the current call site into the packet before it is sent, using the same header as the
     * other outgoing hooks.
     */
    public void onSendPacket(Class clazz, Object packetSender, Object packet)
    {
        if (packet != null)
        {
            boolean tracking = isTracking();
            ThreadContext threadContext = getThreadContext();
            FifoQueue<Object> frames = threadContext.frames;

            if (tracking && !frames.isEmpty())
            {
                Object o = frames.peek();
                if (o instanceof CallFrame)
                {
                    CallFrame frame = (CallFrame)o;
                    writeOutgoingHeader(packet, threadContext, frame);
                }
            }
        }
    }

    /**
     * Stores the innermost frame's call site under the packet, even when that call site is null,
     * so that a later completePacketCall on another thread can pick it up.
     */
    public void storeCallSite(Class clazz, Object packetSender, Object packet)
    {
        boolean tracking = isTracking();
        ThreadContext threadContext = getThreadContext();
        FifoQueue<Object> frames = threadContext.frames;

        if (tracking && !frames.isEmpty())
        {
            Object o = frames.peek();
            if (o instanceof CallFrame)
            {
                CallFrame frame = (CallFrame)o;
                callSites.put(packet, frame.callSite);
            }
        }
    }

    public void onInvokeAsyncExit(Class clazz)
    {
        finishCall();
    }

    public void onCallExit(Class clazz)
    {
        finishCall();
    }

    // Strips trailing digits and underscores, returns null if nothing else remains
    private String stripSuffixDigits(String serviceName)
    {
        // Scans from the end of the string: for "EchoService_12", '2', '1' and '_' are passed
        // over, and the first 'e' returns "EchoService"; "12_" has no other character, so the loop
        // ends and null is returned.
        for (int i = serviceName.length() - 1; i >= 0; i--)
        {
            char c = serviceName.charAt(i);
            if (c != '_')
            {
                if (c >= '0' && c <= '9')
                {
                    continue;
                }

                return serviceName.substring(0, i + 1);
            }
        }
        return null;
    }

    public void onInvokeExit(Class clazz)
    {
        finishCall();
    }

    /**
     * Common exit for every CallFrame-based entry callback. It pops the innermost frame and
     * records its payload with the SYNC_CALL type, and it exits the call site only for a frame
     * that opened it itself, which excludes frames that borrowed or received a call site. A
     * TimingFrame popped here is dropped.
     */
    private void finishCall()
    {
        ThreadContext threadContext = getThreadContext();
        FifoQueue<Object> frames = threadContext.frames;

        if (!frames.isEmpty())
        {
            Object o = frames.pop();
            if (o instanceof CallFrame)
            {
                CallFrame callFrame = (CallFrame)o;
                recordPayload(threadContext.threadManager, callFrame.payload, WebServicesTracker.SYNC_CALL);
                if (callFrame.callSite != null && !callFrame.completed)
                {
                    threadContext.threadManager.exitCallSite();
                }
            }
        }
    }

    private ThreadContext getThreadContext()
    {
        return threadContexts.get();
    }

    /**
     * For a method sayHi declared in EchoPort, this gives "EchoPort.sayHi", prefixed by the
     * class's package.
     */
    private String methodName(Method method)
    {
        return method.getDeclaringClass().getName() + "." + method.getName();
    }

    /**
     * Per-thread state: the frames stack and reflective invokers cached after their first lookup.
     * Each accessor method first resolves the HeaderAccessor with false and calls it; if that
     * throws IllegalArgumentException, it repeats both steps with true.
     */
    static class ThreadContext extends AbstractProbe.CachedHandle
    {
        /**
         * The code treats this as a stack: push on entry, peek to find the innermost call, pop on
         * exit.
         */
        private final FifoQueue<Object> frames = new FifoQueue<Object>();
        private Class<?> serviceClass;
        private MethodInvoker serviceNameMethod;
        /**
         * Public because the enclosing probe fills these invokers lazily the first time they are
         * needed.
         */
        public MethodInvoker addHeaderMethod;
        public MethodInvoker getPacketMethod;

        public ThreadContext(AbstractProbe probe)
        {
            super(probe);
        }

        protected HeaderAccessor createAccessor()
        {
            return new HeaderAccessor();
        }

        /**
         * Delegates to getRequestHeaders, which is resolved from the context object's class.
         */
        public Object readRequestHeader(Object context)
        {
            try
            {
                HeaderAccessor accessor = (HeaderAccessor)resolveForObject(context, false);
                return accessor.getRequestHeaders(false, context);
            }
            catch (IllegalArgumentException e)
            {
                HeaderAccessor accessor = (HeaderAccessor)resolveForObject(context, true);
                return accessor.getRequestHeaders(true, context);
            }
        }

        public void writeRequestHeader(Object context, String name, String value)
        {
            try
            {
                HeaderAccessor accessor = (HeaderAccessor)resolveForObject(context, false);
                accessor.setRequestHeader(false, context, name, value);
            }
            catch (IllegalArgumentException e)
            {
                HeaderAccessor accessor = (HeaderAccessor)resolveForObject(context, true);
                accessor.setRequestHeader(true, context, name, value);
            }
        }

        public void writeHeader(Object message, String name, String value)
        {
            try
            {
                HeaderAccessor accessor = (HeaderAccessor)resolveForObject(message, false);
                accessor.setHeader(false, message, name, value);
            }
            catch (IllegalArgumentException e)
            {
                HeaderAccessor accessor = (HeaderAccessor)resolveForObject(message, true);
                accessor.setHeader(true, message, name, value);
            }
        }

        /**
         * Resolves by the intercepted class rather than by the object, since the field is looked
         * up on clazz.
         */
        public Object getAxisOperation(Class clazz, Object worker)
        {
            try
            {
                HeaderAccessor accessor = (HeaderAccessor)resolveForClass(clazz, false);
                return accessor.getAxisOp(false, clazz, worker);
            }
            catch (IllegalArgumentException e)
            {
                HeaderAccessor accessor = (HeaderAccessor)resolveForClass(clazz, true);
                return accessor.getAxisOp(true, clazz, worker);
            }
        }

        public Object getOperationName(Object axisOperation)
        {
            try
            {
                HeaderAccessor accessor = (HeaderAccessor)resolveForObject(axisOperation, false);
                return accessor.getOperationName(false, axisOperation);
            }
            catch (IllegalArgumentException e)
            {
                HeaderAccessor accessor = (HeaderAccessor)resolveForObject(axisOperation, true);
                return accessor.getOperationName(true, axisOperation);
            }
        }

        public Object getAxisServiceName(Object axisOperation)
        {
            try
            {
                HeaderAccessor accessor = (HeaderAccessor)resolveForObject(axisOperation, false);
                return accessor.getServiceName(false, axisOperation);
            }
            catch (IllegalArgumentException e)
            {
                HeaderAccessor accessor = (HeaderAccessor)resolveForObject(axisOperation, true);
                return accessor.getServiceName(true, axisOperation);
            }
        }

        /**
         * Resolves by class for the same reason as getAxisOperation, since the this$0 field is
         * looked up on clazz.
         */
        public Object getOuterInstance(Class clazz, Object worker)
        {
            try
            {
                HeaderAccessor accessor = (HeaderAccessor)resolveForClass(clazz, false);
                return accessor.getOuterInstance(false, clazz, worker);
            }
            catch (IllegalArgumentException e)
            {
                HeaderAccessor accessor = (HeaderAccessor)resolveForClass(clazz, true);
                return accessor.getOuterInstance(true, clazz, worker);
            }
        }

        @Override
        protected Object createHandle()
        {
            return createAccessor();
        }
    }

    /**
     * The payload is null when recording is off or no label could be built, and callSite is null
     * when tracking is off. When completed is true, the call site was borrowed or handed over, and
     * finishCall must not exit it.
     */
    private static class CallFrame
    {
        WebServicePayload payload;
        CallSite callSite;
        private boolean completed;
    }

    /**
     * Holds the value returned by enterInterceptionMethod; 0 means nothing was entered, and
     * onInvocationExit skips the exit.
     */
    private static class TimingFrame
    {
        public long startTime;
    }

    /**
     * Every member starts as the NO_METHOD or NO_FIELD sentinel and is replaced by a resolve call
     * that receives its current value. Once a member is resolved it is reused on later calls, so
     * it is tied to the first class resolved.
     */
    static class HeaderAccessor extends SafeReflector
    {
        private Method setRequestHeadersMethod = NO_METHOD;
        private Method setHeaderMethod = NO_METHOD;
        private Method getRequestHeadersMethod = NO_METHOD;
        private Field axisOpField = NO_FIELD;
        private Method getAxisServiceMethod = NO_METHOD;
        private Method getServiceNameMethod = NO_METHOD;
        private Method getNameMethod = NO_METHOD;
        private Field outerInstanceField = NO_FIELD;

        public Object getRequestHeaders(boolean suppress, Object context)
        {
            getRequestHeadersMethod = resolveDeclaredMethod(getRequestHeadersMethod, context.getClass(), "getRequestHeaders");
            return invokeMethod(suppress, getRequestHeadersMethod, context);
        }

        public void setRequestHeader(boolean suppress, Object context, String name, String value)
        {
            setRequestHeadersMethod = resolveMethodWithTypes(setRequestHeadersMethod, context.getClass(), "setRequestHeader", String.class, String.class);
            invokeMethodWithArgs(suppress, setRequestHeadersMethod, context, name, value);
        }

        /**
         * Looks for the HttpMessage interface through the message's class, and falls back to the
         * concrete class when HttpMessage is not found. The lookup runs only while the sentinel is
         * still in place.
         */
        public void setHeader(boolean suppress, Object context, String name, String value)
        {
            if (setHeaderMethod == NO_METHOD)
            {
                ClassHandle result = AccessUtil.classForName(context.getClass(), "org.apache.http.HttpMessage");
                Class<?> clazz = result.type != null ? result.type : context.getClass();
                setHeaderMethod = AccessUtil.method(clazz, "setHeader", String.class, String.class).m;
            }

            invokeMethodWithArgs(suppress, setHeaderMethod, context, name, value);
        }

        /**
         * Reads the axisOp field declared on clazz from the given client instance.
         */
        public Object getAxisOp(boolean suppress, Class clazz, Object worker)
        {
            axisOpField = resolveField(axisOpField, clazz, "axisOp");
            return getFieldValue(suppress, axisOpField, worker);
        }

        public Object getOperationName(boolean suppress, Object operation)
        {
            getNameMethod = resolveMethod(getNameMethod, operation.getClass(), "getName");
            return invokeMethod(suppress, getNameMethod, operation);
        }

        /**
         * Takes two reflective steps, operation.getAxisService() and then getName() on the result,
         * and returns null when there is no service.
         */
        public Object getServiceName(boolean suppress, Object operation)
        {
            getAxisServiceMethod = resolveMethod(getAxisServiceMethod, operation.getClass(), "getAxisService");
            Object axisService = invokeMethod(suppress, getAxisServiceMethod, operation);
            if (axisService != null)
            {
                getServiceNameMethod = resolveMethod(getServiceNameMethod, axisService.getClass(), "getName");
                return invokeMethod(suppress, getServiceNameMethod, axisService);
            }
            return null;
        }

        // Reads the enclosing instance of an inner class
        public Object getOuterInstance(boolean suppress, Class clazz, Object worker)
        {
            outerInstanceField = resolveField(outerInstanceField, clazz, "this$0");
            return getFieldValue(suppress, outerInstanceField, worker);
        }
    }

    /**
     * Fills timing and id at construction, which happens when the entry callback builds the frame,
     * not when finishCall records the payload.
     */
    private static class WebServicePayload extends BasePayloadInfo
    {
        public WebServicePayload(ProbeContext context, String name)
        {
            super(context, name);
            ProbeHandler.fillTimingAndId(context, this);
        }

        @Override
        public int getType()
        {
            return -33;
        }
    }
}
