/*
 * Reflective helpers for Apache HttpClient 5. They wrap async response consumers, request
 * producers, request channels and exchanges in context proxies, and read the path, URI, method and
 * response code of requests and responses. Each wrap method keeps one wrapper per role and
 * rebuilds it whenever the class to wrap changes. Each accessor resolves its Method on first use
 * and reuses it for every later call on this instance.
 */
package com.zendeno.agent.probe.httpclient;

import com.zendeno.agent.probe.proxy.ContextProxyFactory;
import com.zendeno.agent.probe.proxy.ExecutionContextWrapper;
import com.zendeno.agent.probe.proxy.PayloadCarrier;
import com.zendeno.agent.util.reflect.ClassRef;
import com.zendeno.agent.util.reflect.FieldLookup;
import com.zendeno.agent.util.reflect.ReflectionConstants;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Apache5HttpReflector extends ReflectionConstants {
    /**
     * UNRESOLVED_METHOD marks a method not looked up yet. Once a lookup has run, the field keeps
     * its result, so the lookup is not repeated.
     */
    private Method pathMethod = UNRESOLVED_METHOD;
    private Method uriMethod = UNRESOLVED_METHOD;
    private Method methodMethod = UNRESOLVED_METHOD;
    private Method codeMethod = UNRESOLVED_METHOD;

    /**
     * One cached wrapper per role. A role's wrapper is replaced only when it is asked for a
     * different class, so two classes used in turn rebuild it on every call.
     */
    private ExecutionContextWrapper responseConsumerCallee;
    private ExecutionContextWrapper requestProducerCallee;
    private ExecutionContextWrapper requestChannelCallee;
    private ExecutionContextWrapper exchangeCallee;

    private Field execRuntimeField = UNRESOLVED_FIELD;

    /**
     * Builds or reuses the response consumer wrapper for httpAsyncResponseConsumerClass and
     * creates a proxy around futureCallback. This method and wrapExchange pass MUTABLE as the
     * third handler option, while the producer and channel wrappers pass NONE. Reflection
     * exceptions from building the wrapper propagate to the caller.
     */
    public PayloadCarrier wrapResponseConsumer(Object futureCallback, Class httpAsyncResponseConsumerClass)
            throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        ExecutionContextWrapper wrapper = responseConsumerCallee;
        if ((wrapper == null) || (wrapper.getWrappedClass() != httpAsyncResponseConsumerClass)) {
            wrapper = ContextProxyFactory.createWrapper(httpAsyncResponseConsumerClass,
                    "com/jprofiler/agent/callee/Apache5HttpAsyncResponseConsumer", false,
                    ContextProxyFactory.HandlerOption.MUTABLE, ContextProxyFactory.HandlerOption.NONE,
                    ContextProxyFactory.HandlerOption.MUTABLE);
            responseConsumerCallee = wrapper;
        }
        // All four Apache wrappers leave the accessor, key and int argument empty (null, null, 0),
        // whereas the OkHttp listener wrapper passes an accessor and key.
        return wrapper.create(futureCallback, null, null, 0);
    }

    public PayloadCarrier wrapRequestProducer(Object futureCallback, Class httpAsyncRequestProducerClass)
            throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        ExecutionContextWrapper wrapper = requestProducerCallee;
        if ((wrapper == null) || (wrapper.getWrappedClass() != httpAsyncRequestProducerClass)) {
            wrapper = ContextProxyFactory.createWrapper(httpAsyncRequestProducerClass,
                    "com/jprofiler/agent/callee/Apache5HttpAsyncRequestProducer", false,
                    ContextProxyFactory.HandlerOption.MUTABLE, ContextProxyFactory.HandlerOption.NONE,
                    ContextProxyFactory.HandlerOption.NONE);
            requestProducerCallee = wrapper;
        }
        return wrapper.create(futureCallback, null, null, 0);
    }

    public PayloadCarrier wrapRequestChannel(Object requestChannel, Class requestChannelClass)
            throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        ExecutionContextWrapper wrapper = requestChannelCallee;
        if ((wrapper == null) || (wrapper.getWrappedClass() != requestChannelClass)) {
            wrapper = ContextProxyFactory.createWrapper(requestChannelClass,
                    "com/jprofiler/agent/callee/Apache5RequestChannel", false,
                    ContextProxyFactory.HandlerOption.MUTABLE, ContextProxyFactory.HandlerOption.NONE,
                    ContextProxyFactory.HandlerOption.NONE);
            requestChannelCallee = wrapper;
        }
        return wrapper.create(requestChannel, null, null, 0);
    }

    public PayloadCarrier wrapExchange(Object exchange, Class exchangeClass)
            throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        ExecutionContextWrapper wrapper = exchangeCallee;
        if ((wrapper == null) || (wrapper.getWrappedClass() != exchangeClass)) {
            wrapper = ContextProxyFactory.createWrapper(exchangeClass,
                    "com/jprofiler/agent/callee/Apache5Exchange", false,
                    ContextProxyFactory.HandlerOption.MUTABLE, ContextProxyFactory.HandlerOption.NONE,
                    ContextProxyFactory.HandlerOption.MUTABLE);
            exchangeCallee = wrapper;
        }
        return wrapper.create(exchange, null, null, 0);
    }

    public Object invokeExecRuntime(Object connectionClass) {
        // The field is resolved against the runtime class of the object passed in, not against a
        // Class argument.
        execRuntimeField = resolveField(execRuntimeField, connectionClass.getClass(), "execRuntime");
        return getValue(false, execRuntimeField, connectionClass);
    }

    public Object getRequestPath(Object request) {
        // Resolves getPath on the HttpRequest type when it can be found from the request's class,
        // and otherwise on the concrete class. The Method found for the first request is reused
        // for all later requests.
        if (pathMethod == UNRESOLVED_METHOD) {
            ClassRef classRes = FieldLookup.findClass(request.getClass(), "org.apache.hc.core5.http.HttpRequest");
            Class httpRequestClass = classRes.type != null ? classRes.type : request.getClass();
            pathMethod = FieldLookup.findMethod(httpRequestClass, "getPath").member;
        }
        return invoke(false, pathMethod, request);
    }

    public Object getRequestUri(Object request) {
        // Same lookup as getRequestPath, resolving getUri once from the first request seen.
        if (uriMethod == UNRESOLVED_METHOD) {
            ClassRef classRes = FieldLookup.findClass(request.getClass(), "org.apache.hc.core5.http.HttpRequest");
            Class httpRequestClass = classRes.type != null ? classRes.type : request.getClass();
            uriMethod = FieldLookup.findMethod(httpRequestClass, "getUri").member;
        }
        return invoke(false, uriMethod, request);
    }

    public String getRequestMethod(Object request) {
        // Same one-time lookup for getMethod. Its result is cast to String, so a non-String result
        // fails with ClassCastException.
        if (methodMethod == UNRESOLVED_METHOD) {
            ClassRef classRes = FieldLookup.findClass(request.getClass(), "org.apache.hc.core5.http.HttpRequest");
            Class httpRequestClass = classRes.type != null ? classRes.type : request.getClass();
            methodMethod = FieldLookup.findMethod(httpRequestClass, "getMethod").member;
        }
        return (String) invoke(false, methodMethod, request);
    }

    /**
     * Returns 0 when the given object is null or getCode does not yield an Integer; otherwise it
     * unboxes the code, for example 404. The HttpResponse type is looked up from
     * httpResponseClass, and if that fails the object's own class is used.
     */
    public int getResponseCode(Class httpResponseClass, Object request) {
        if (request != null) {
            if (codeMethod == UNRESOLVED_METHOD) {
                ClassRef classRes = FieldLookup.findClass(httpResponseClass, "org.apache.hc.core5.http.HttpResponse");
                Class httpResponseClass2 = classRes.type != null ? classRes.type : request.getClass();
                codeMethod = FieldLookup.findMethod(httpResponseClass2, "getCode").member;
            }
            Object result = invoke(false, codeMethod, request);
            if (result instanceof Integer) {
                return (Integer) result;
            }
        }
        return 0;
    }
}
