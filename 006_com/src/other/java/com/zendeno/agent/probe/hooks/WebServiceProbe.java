/*
 * Records web service client calls as payloads and carries a call-site tracking header from client
 * to server. Service names are captured when a Service hands out a port proxy or dispatch and are
 * cached per client object, for use in naming payloads when that client later invokes. Each
 * invoke-enter hook pushes a CallContext onto callStack, filled only for the outermost call, and
 * each invoke-exit pops it through finishCall. While a CallContext is on top, the header-injection
 * hooks write the caller's call site into the outgoing HTTP request. On the server side,
 * onHandleRequest reads that header and pushes an InterceptionContext, which onInterceptionExit
 * pops, so every enter hook must be matched by one exit hook on the same stack.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.BaseInterceptorProbe;
import com.zendeno.agent.probe.ProbeFieldSet;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.MethodRef;
import com.zendeno.agent.probe.support.Interception;
import com.zendeno.agent.probe.support.Interceptions;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.reflect.MethodInvoker;
import com.zendeno.agent.util.reflect.ReflectionUtil;
import com.zendeno.agent.util.shaded.common.collect.MapBuilder;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.ThreadLocalStack;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * The class-level interception targets addHeader with flags 6144.
 */
@Interceptions(value = @Interception(method = "addHeader", flags = 6144))
public class WebServiceProbe extends BaseInterceptorProbe {

    /**
     * Name of the HTTP header that carries the caller's call site. Both injectors write it, and
     * onHandleRequest reads its first value.
     */
    public static final String trackingHeader = "X-ejt-ws-cs";

    /**
     * Event type indices: 0 matches "Synchronous" and 1 matches "Asynchronous" in customTypeNames.
     * ASYNC_CALL's operation name also serves as the prefix for async payload names.
     */
    private static final int SYNC_CALL = 0;
    private static final int ASYNC_CALL = 1;
    private static final String SERVICE_CLASS_NAME = "javax/xml/ws/Service";
    private static final String GET_PORT = "getPort";
    private static final String CREATE_DISPATCH = "createDispatch";
    private static final String INVOKE_ASYNC = "invokeAsync";
    private static final String INVOKE = "invoke";
    
    /**
     * Maps a client object, either a port proxy or a dispatch, to its service name string. The map
     * is built with weak keys.
     */
    private Map serviceNames = new MapBuilder().weakKeys().buildMap();
    /**
     * Holds CallContext entries for client invocations and InterceptionContext entries for server
     * request handling. Enter hooks push even when nothing is recorded, so the matching exit pop
     * always has an entry to remove.
     */
    private ThreadLocalStack callStack = new ThreadLocalStack();
    /**
     * Each of these reflective handles is resolved on first use from the class of the object seen
     * then, and reused for every later call.
     */
    private Class serviceClass;
    private MethodInvoker serviceNameGetter;
    private MethodInvoker requestHeaderSetter;
    private MethodInvoker requestHeadersGetter;
    private MethodInvoker headerAdder;

    public InterceptionMethod[] getInterceptionMethods() {
        // Covers six createDispatch overloads and the getPort overloads. For getPort, the exit
        // parameter index points at the Class argument: index 1 when a QName comes first, index 0
        // otherwise. The list also includes the commons-httpclient executeMethod entry, whose
        // enter index 1 is the HttpMethod argument, and the built-in HTTP server handler, whose
        // enter index 0 is the HttpExchange.
        List result = new ArrayList(Arrays.asList(new InterceptionMethod[] {
                // Service class
                new InterceptionDefinition(SERVICE_CLASS_NAME, CREATE_DISPATCH,
                        "(Ljavax/xml/namespace/QName;Ljava/lang/Class;Ljavax/xml/ws/Service$Mode;)Ljavax/xml/ws/Dispatch;",
                        5120).setTag(CREATE_DISPATCH),
                new InterceptionDefinition(SERVICE_CLASS_NAME, CREATE_DISPATCH,
                        "(Ljavax/xml/namespace/QName;Ljava/lang/Class;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;",
                        5120).setTag(CREATE_DISPATCH),
                new InterceptionDefinition(SERVICE_CLASS_NAME, CREATE_DISPATCH,
                        "(Ljavax/xml/ws/EndpointReference;Ljava/lang/Class;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;",
                        5120).setTag(CREATE_DISPATCH),
                new InterceptionDefinition(SERVICE_CLASS_NAME, CREATE_DISPATCH,
                        "(Ljavax/xml/namespace/QName;Ljavax/xml/bin/JAXBContext;Ljavax/xml/ws/Service$Mode;)Ljavax/xml/ws/Dispatch;",
                        5120).setTag(CREATE_DISPATCH),
                new InterceptionDefinition(SERVICE_CLASS_NAME, CREATE_DISPATCH,
                        "(Ljavax/xml/namespace/QName;Ljavax/xml/bin/JAXBContext;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;",
                        5120).setTag(CREATE_DISPATCH),
                new InterceptionDefinition(SERVICE_CLASS_NAME, CREATE_DISPATCH,
                        "(Ljavax/xml/ws/EndpointReference;Ljavax/xml/bin/JAXBContext;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;",
                        5120).setTag(CREATE_DISPATCH),
                
                new InterceptionDefinition(SERVICE_CLASS_NAME, GET_PORT,
                        "(Ljavax/xml/namespace/QName;Ljava/lang/Class;)Ljava/lang/Object;",
                        5120).setExitParameterIndices(new int[]{1}).setTag(GET_PORT),
                new InterceptionDefinition(SERVICE_CLASS_NAME, GET_PORT,
                        "(Ljavax/xml/namespace/QName;Ljava/lang/Class;[Ljavax/xml/ws/WebServiceFeature;)Ljava/lang/Object;",
                        5120).setExitParameterIndices(new int[]{1}).setTag(GET_PORT),
                new InterceptionDefinition(SERVICE_CLASS_NAME, GET_PORT,
                        "(Ljava/lang/Class;)Ljava/lang/Object;",
                        5120).setExitParameterIndices(new int[]{0}).setTag(GET_PORT),
                new InterceptionDefinition(SERVICE_CLASS_NAME, GET_PORT,
                        "(Ljava/lang/Class;[Ljavax/xml/ws/WebServiceFeature;)Ljava/lang/Object;",
                        5120).setExitParameterIndices(new int[]{0}).setTag(GET_PORT),
                // EndpointReference
                new InterceptionDefinition("javax/xml/ws/EndpointReference", GET_PORT,
                        "(Ljava/lang/Class;[Ljavax/xml/ws/WebServiceFeature;)Ljava/lang/Object;",
                        5120).setExitParameterIndices(new int[]{0}).setTag(GET_PORT),
                
                // Apache httpclient
                new InterceptionDefinition(
                        "org/apache/commons/httpclient/HttpClient",
                        "executeMethod",
                        "(Lorg/apache/commons/httpclient/HostConfiguration;" +
                        "Lorg/apache/commons/httpclient/HttpMethod;" +
                        "Lorg/apache/commons/httpclient/HttpState;)I",
                        6144).setTag("executeHttp").setEnterParameterIndices(new int[] {1}),
                new InterceptionDefinition("com/sun/xml/internal/ws/transport/http/server/WSHttpHandler",
                        "handle",
                        "(Lcom/sun/net/httpserver/HttpExchange;)V",
                        1 << 14)
                .setTag("handle").setEnterParameterIndices(new int[] { 0 })
        }));

        // The same five client interceptors are added for each of four JAX-WS client stacks, given
        // as pairs of proxy handler class and dispatch class.
        result.addAll(Arrays.asList(createServiceInterceptors(
                "com/sun/xml/internal/ws/client/sei/SEIStub",
                "com/sun/xml/internal/ws/client/dispatch/DispatchImpl")));

        result.addAll(Arrays.asList(createServiceInterceptors(
                "com/sun/xml/ws/client/sei/SEIStub",
                "com/sun/xml/ws/client/dispatch/DispatchImpl")));

        result.addAll(Arrays.asList(createServiceInterceptors(
                "org/apache/axis2/jaxws/client/proxy/JAXWSProxyHandler",
                "org/apache/axis2/jaxws/client/dispatch/BaseDispatch")));
        result.addAll(Arrays.asList(createServiceInterceptors(
                "org/apache/cxf/jaxws/JaxWsClientProxy",
                "org/apache/cxf/jaxws/DispatchImpl")));

        // A typed array is passed to toArray, so the cast to InterceptionMethod[] succeeds.
        return (InterceptionMethod[]) result.toArray(new InterceptionMethod[result.size()]);
    }

    /**
     * Builds one proxy-handler interceptor and four dispatch interceptors for a client stack.
     */
    private InterceptionMethod[] createServiceInterceptors(String clientProxy, String dispatch) {
        // The proxy entry passes enter parameters 0 and 1: the proxy object and the reflected
        // Method. The dispatch tags are built by concatenation; for example, INVOKE + '_' + INVOKE
        // yields "invoke_invoke", and the two invokeAsync overloads share "invoke_invokeAsync".
        return new InterceptionMethod[] {
                // proxy clients use the invocation handler
                new InterceptionDefinition(
                        clientProxy,
                        "invoke",
                        "(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;",
                        65 << 8)
                .setTag("invocationHandler").setEnterParameterIndices(0, 1),

                // dispatch clients use the dispatcher
                new InterceptionDefinition(
                        dispatch,
                        INVOKE,
                        "(Ljava/lang/Object;)Ljava/lang/Object;",
                        65 << 8)
                .setTag(INVOKE + '_' + INVOKE),
                new InterceptionDefinition(
                        dispatch,
                        "invokeOneWay",
                        "(Ljava/lang/Object;)V",
                        65 << 8)
                .setTag(INVOKE + "_invokeOneWay"),
                new InterceptionDefinition(
                        dispatch,
                        INVOKE_ASYNC,
                        "(Ljava/lang/Object;)Ljavax/xml/ws/Response;",
                        65 << 8)
                .setTag(INVOKE + '_' + INVOKE_ASYNC),
                new InterceptionDefinition(
                        dispatch,
                        INVOKE_ASYNC,
                        "(Ljava/lang/Object;Ljavax/xml/ws/AsyncHandler;)Ljava/util/concurrent/Future;",
                        65 << 8)
                .setTag(INVOKE + '_' + INVOKE_ASYNC)
        };
    }

    @Override
    public ProbeMetaData getMetaData() {
        // The count and average-duration telemetry select events by the SYNC_CALL and ASYNC_CALL
        // indices.
        MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("Web Services")
                .payload(true)
                .events(true)
                .telemetry(true);

        metaData.startTelemetryGroup("Web Service Calls");
        metaData.addCountTelemetry("Synchronous Calls", new int[] {SYNC_CALL}, "sc", false);
        metaData.addCountTelemetry("Asynchronous Calls", new int[] {ASYNC_CALL}, "ac", false);
        metaData.startTelemetryGroup("Call Duration");
        metaData.addAverageDurationTelemetry("Average Synchronous Call Duration", new int[] {SYNC_CALL}, "sd", false);
        metaData.customTypeNames(new String[] {"Synchronous", "Asynchronous"});
        metaData.formatPayloadOperation(true);
        return metaData;
    }

    /**
     * Called on getPort exit: thisObject is the Service and result is the returned port proxy, so
     * the proxy becomes the key for the service name.
     */
    public void onGetPortExit(Object result, Class type, Object thisObject) {
        recordServiceName(thisObject, result);
    }

    /**
     * The service argument is typeParam and the new client is thisObject, which becomes the key.
     */
    public void onServiceClientCreated(Object thisObject, Class type, Object typeParam, Class proxyInterfaceParam) {
        recordServiceName(typeParam, thisObject);

        if (proxyInterfaceParam != null && thisObject != null) {
            Class clientClass = thisObject.getClass();
            ProbeFieldSet fieldSet = contextImpl.getProbeFieldSet();
            // The proxy interface name is registered against the client class only while the field
            // set reports that field 12 is still needed for that class.
            if (fieldSet.needsField(clientClass, 12)) {
                fieldSet.addField(clientClass, clientClass.getName(), proxyInterfaceParam.getName(), 12);
            }
        }
    }

    /**
     * Only an InterceptionContext with a nonzero id triggers exitInterceptionMethod. An id of 0
     * means no header was read on entry.
     */
    public void onInterceptionExit(Class clazz, Object thisObject) {
        if (!callStack.isEmpty()) {
            Object peek = callStack.pop();
            if (peek instanceof InterceptionContext) {
                InterceptionContext context = (InterceptionContext) peek;
                if (context.interceptionId != 0L) {
                    contextImpl.getAgentContext().getCallTracker().exitInterceptionMethod(context.interceptionId, null);
                }
            }
        }
    }

    /**
     * The context is pushed even when tracking is off or no header is found, so that
     * onInterceptionExit always pops one entry. In those cases interceptionId stays 0.
     */
    public void onHandleRequest(Class clazz, Object handler, Object messageContext) {
        InterceptionContext ctx = new InterceptionContext();
        // read the call site from the tracking header of the incoming request
        if (isTracking()) {
            if (messageContext != null) {
                // The getRequestHeaders invoker is found on the first message context's class and
                // reused afterward.
                if (requestHeadersGetter == null) {
                    requestHeadersGetter = ReflectionUtil.findPublicMethod(messageContext.getClass(), "getRequestHeaders", new Class[0]);
                }
                Object requestHeaders = requestHeadersGetter.invoke(messageContext);
                if (requestHeaders instanceof Map) {
                    Object object = ((Map) requestHeaders).get(trackingHeader);
                    if (object instanceof List) {
                        List value = (List) object;
                        // Only the first header value is parsed. A value that MethodRef.parse
                        // cannot read returns null and leaves the id at 0.
                        if (!value.isEmpty() && value.get(0) != null) {
                            MethodRef methodRef = MethodRef.parse(value.get(0).toString());
                            if (methodRef != null) {
                                ctx.interceptionId = contextImpl.getAgentContext().getCallTracker().enterInterceptionMethod(methodRef);
                            }
                        }
                    }
                }
            }
        }
        callStack.push(ctx);
    }

    /**
     * The Service class is loaded through typeParam's class loader, so it matches the caller's
     * copy of the API. Nothing is stored unless key is non-null, typeParam is a Service instance
     * and its service name is non-null. Any Throwable is swallowed, so a reflection failure never
     * reaches the intercepted code.
     */
    private void recordServiceName(Object typeParam, Object key) {
        try {
            if (typeParam != null) {
                if (serviceClass == null) {
                    serviceClass = Class.forName(SERVICE_CLASS_NAME.replace('/', '.'), true, typeParam.getClass().getClassLoader());
                }
                if (serviceNameGetter == null) {
                    serviceNameGetter = ReflectionUtil.findMethod(serviceClass, "getServiceName", new Class[0]);
                }
                if (key != null && serviceClass.isInstance(typeParam)) {
                    Object serviceName = serviceNameGetter.invoke(typeParam);
                    if (serviceName != null) {
                        serviceNames.put(key, serviceName.toString());
                    }
                }
            }
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * The header is written only when the top of callStack is a CallContext with a call site,
     * which means inside an outermost invoke that was entered with tracking on.
     */
    public void injectTrackingHeader(Class clazz, Object httpRequest) {
        if (isTracking()) {
            if (!callStack.isEmpty()) {
                Object peek = callStack.peek();
                if (peek instanceof CallContext) {
                    CallContext ctx = (CallContext) peek;
                    if (ctx.callSite != null) {
                        // The add(String, String) invoker is found on the first request object's
                        // class.
                        if (headerAdder == null) {
                            headerAdder = ReflectionUtil.findMethod(httpRequest.getClass(), "add", String.class, String.class);
                        }
                        headerAdder.invoke(
                                httpRequest, trackingHeader, ctx.callSite.toRemoteString());
                    }
                }
            }
        }
    }

    /**
     * Follows the same rule as injectTrackingHeader, but the header is set through
     * setRequestHeader on the request object, and a null request is skipped.
     */
    public void injectTrackingHeaderRequest(Class clazz, Object webServiceRequest, Object request) {
        if (request != null && isTracking()) {
            if (!callStack.isEmpty()) {
                Object peek = callStack.peek();
                if (peek instanceof CallContext) {
                    CallContext ctx = (CallContext) peek;
                    if (ctx.callSite != null) {
                        if (requestHeaderSetter == null) {
                            requestHeaderSetter = ReflectionUtil.findMethod(request.getClass(), "setRequestHeader", String.class, String.class);
                        }
                        requestHeaderSetter.invoke(request, trackingHeader, ctx.callSite.toRemoteString());
                    }
                }
            }
        }
    }

    /**
     * Payload and call site are filled only for the outermost call: if a CallContext is already on
     * top, an empty context is pushed so that the exit hook still pops one entry.
     */
    public void onInvokeEnter(Class type, Object interceptedObject, Object serviceRef, Method invokeMethod) {
        CallContext ctx = new CallContext();
        boolean recording = contextImpl.isRecording();
        boolean tracking = isTracking();
        if (recording || tracking) {
            if (callStack.isEmpty() || ! (callStack.peek() instanceof CallContext)) {
                if (recording) {
                    String operation = (String) serviceNames.get(serviceRef);
                    String operationPrefix = "";
                    // A Future return type marks an async call, whose payload name is prefixed
                    // with ASYNC_CALL's operation name.
                    if (invokeMethod.getReturnType() != null && Future.class.isAssignableFrom(invokeMethod.getReturnType())) {
                        operationPrefix = metaData.getOperationName(ASYNC_CALL);
                    } 
                    // With a cached service name, the payload is named service plus method; for
                    // example, "OrderService" and getQuote give "OrderService.getQuote". Without
                    // one, it is named by the method's declaring class and method name.
                    if (operation != null) {
                        ctx.payload = new ServiceCallPayload(contextImpl, operationPrefix + operation + "." + invokeMethod.getName());
                    } else {
                        ctx.payload = new ServiceCallPayload(contextImpl, operationPrefix + describeMethod(invokeMethod));
                    }
                }
                if (tracking) {
                    ctx.callSite = contextImpl.getAgentContext().getCallTracker().enterCallSite(type.getName(), "invoke");
                }
            }
        }
        // The context is pushed even when neither recording nor tracking is on, keeping push and
        // pop counts equal.
        callStack.push(ctx);
    }

    public void onInvokeExit(Class arg0, Object arg1) {
        finishCall();
    }

    /**
     * For dispatch calls, a payload is created only when the dispatch object has a cached service
     * name. The async prefix is chosen when methodName equals "invokeAsync".
     */
    public void onInvokeEnterByName(String methodName, Class type, Object thisObject) {
        CallContext ctx = new CallContext();
        boolean recording = contextImpl.isRecording();
        boolean tracking = isTracking();
        if (recording || tracking) {
            // nested invocations are already covered by the outer call
            if (callStack.isEmpty() || !(callStack.peek() instanceof CallContext)) {
                if (recording) {
                    String operation = (String) serviceNames.get(thisObject);
                    if (operation != null) {
                        String operationPrefix = "";
                        if (methodName.equals(INVOKE_ASYNC)) {
                            operationPrefix = metaData.getOperationName(ASYNC_CALL);
                        }
                        ctx.payload = new ServiceCallPayload(contextImpl, operationPrefix + operation);
                    }
                }
                if (tracking) {
                    ctx.callSite = contextImpl.getAgentContext().getCallTracker().enterCallSite(type.getName(), methodName);
                }
            }
        }
        // The context is pushed whether or not it was filled, just as in onInvokeEnter.
        callStack.push(ctx);
    }

    public void onInvokeExitByName(String methodName, Class type, Object thisObject) {
        finishCall();
    }
    
    /**
     * Other entry types on top of the stack are popped without further action.
     */
    private void finishCall() {
        if (!callStack.isEmpty()) {
            Object peek = callStack.pop();
            if (peek instanceof CallContext) {
                CallContext ctx = (CallContext) peek;
                // Payloads from both invoke paths are recorded with SYNC_CALL as the event type.
                recordPayload(ctx.payload, SYNC_CALL);
                // The call tracker is exited only when a call site was entered, so its enter and
                // exit calls stay paired.
                if (ctx.callSite != null) {
                    contextImpl.getAgentContext().getCallTracker().exitCallSite();
                }
            }
        }
    }

    /**
     * Returns the fully qualified declaring class name and the method name joined by a dot.
     */
    private String describeMethod(Method method) {
        return method.getDeclaringClass().getName() + "." + method.getName();
    }
}
