/*
 * Adapts Apache HttpClient 5 async types for the agent. At class load it defines request-wrapper
 * classes from the agent path in this class's loader, builds proxy factories for four core5 nio
 * interfaces, and looks up request and response getters. The wrap methods hand an existing object
 * to one of these factories and return the new proxy as an AsyncPayloadHolder; the read methods
 * invoke a cached getter and return null or 0 when it is missing or fails. A fallback resolver
 * keeps getContext from ever returning null.
 */
package com.zendeno.agent.callee.context.httpclient;

import com.zendeno.agent.Agent;
import com.zendeno.agent.probe.http.ApacheHookAccessor;
import com.zendeno.agent.probe.http.SpanNameResolver;
import com.zendeno.agent.probe.async.AsyncPayloadHolder;
import com.zendeno.agent.probe.proxy.ProbeClass;
import com.zendeno.agent.probe.proxy.ProbeClassBuilder;
import com.zendeno.agent.probe.support.ClassDefiner;
import com.zendeno.agent.util.reflect.ReflectionHelper;

import java.lang.reflect.Method;

public class Apache5HttpLoaderContextImpl implements ApacheHookAccessor {

    public static final Apache5HttpLoaderContextImpl INSTANCE = new Apache5HttpLoaderContextImpl();

    /**
     * Never null after class init: either the loaded ApacheRequestWrapper or the pass-through
     * fallback.
     */
    private static final SpanNameResolver requestWrapper;

    private static final ProbeClass responseConsumerFactory;

    private static final ProbeClass requestProducerFactory;

    private static final ProbeClass requestChannelFactory;

    private static final ProbeClass exchangeHandlerFactory;

    private static final Method getPathMethod;

    private static final Method getUriMethod;

    private static final Method getCodeMethod;

    private static final Method getMethodMethod;

    static {
        // Two helper classes are defined in the same loader before ApacheRequestWrapper. Only the
        // last one is instantiated, through its public no-arg constructor, and cast to
        // SpanNameResolver. Any failure along the way, including that cast, leaves requestWrapper1
        // null and leads to the fallback.
        SpanNameResolver requestWrapper1 = null;

        try {
            ClassLoader loader = Apache5HttpLoaderContextImpl.class.getClassLoader();
            String packageName = "com.zendeno.agent.callee.context.impl.httpclient.";
            String agentPath = Agent.getAgentPath();

            ClassDefiner.loadClass(packageName + "ConfigurableRequestWrapper", agentPath, loader);
            ClassDefiner.loadClass(packageName + "CancellableRequestWrapper", agentPath, loader);
            Class<?> compatClass = ClassDefiner.loadClass(packageName + "ApacheRequestWrapper", agentPath, loader);
            if (compatClass != null) {
                requestWrapper1 = (SpanNameResolver) compatClass.getConstructor().newInstance();
            }
        } catch (Throwable ignore) {
        }

        if (requestWrapper1 == null) {
            requestWrapper1 = new UnsuccessfulRequestWrapper();
        }
        requestWrapper = requestWrapper1;

        // Each factory is built in its own try, so a missing interface disables only the wrap
        // method that uses its factory.
        ProbeClass responseConsumerFactory1 = null;
        try {
            Class<?> asyncResponseConsumerClazz = Class.forName("org.apache.hc.core5.http.nio.AsyncResponseConsumer");
            responseConsumerFactory1 = ProbeClassBuilder.createProxyClass(asyncResponseConsumerClazz, "com/jprofiler/agent/callee/Apache5HttpAsyncResponseConsumer", false,
                    ProbeClassBuilder.ProxyModifier.MUTABLE,
                    ProbeClassBuilder.ProxyModifier.NONE,
                    ProbeClassBuilder.ProxyModifier.MUTABLE, true);
        } catch (Throwable ignore) {
        }
        responseConsumerFactory = responseConsumerFactory1;

        ProbeClass requestProducerFactory1 = null;
        try {
            Class<?> asyncRequestProducerClazz = Class.forName("org.apache.hc.core5.http.nio.AsyncRequestProducer");
            requestProducerFactory1 = ProbeClassBuilder.createProxyClass(asyncRequestProducerClazz, "com/jprofiler/agent/callee/Apache5HttpAsyncRequestProducer", false,
                    ProbeClassBuilder.ProxyModifier.MUTABLE,
                    ProbeClassBuilder.ProxyModifier.NONE,
                    ProbeClassBuilder.ProxyModifier.NONE, true);
        } catch (Throwable ignore) {
        }
        requestProducerFactory = requestProducerFactory1;

        ProbeClass requestChannelFactory1 = null;
        try {
            Class<?> requestChannelClazz = Class.forName("org.apache.hc.core5.http.nio.RequestChannel");
            requestChannelFactory1 = ProbeClassBuilder.createProxyClass(requestChannelClazz, "com/jprofiler/agent/callee/Apache5RequestChannel", false,
                    ProbeClassBuilder.ProxyModifier.MUTABLE,
                    ProbeClassBuilder.ProxyModifier.NONE,
                    ProbeClassBuilder.ProxyModifier.NONE, true);
        } catch (Throwable ignore) {
        }
        requestChannelFactory = requestChannelFactory1;

        ProbeClass exchangeHandlerFactory1 = null;
        try {
            Class<?> exchangeHandlerClazz = Class.forName("org.apache.hc.core5.http.nio.AsyncClientExchangeHandler");
            exchangeHandlerFactory1 = ProbeClassBuilder.createProxyClass(exchangeHandlerClazz, "com/jprofiler/agent/callee/Apache5Exchange", false,
                    ProbeClassBuilder.ProxyModifier.MUTABLE,
                    ProbeClassBuilder.ProxyModifier.NONE,
                    ProbeClassBuilder.ProxyModifier.MUTABLE, true);
        } catch (Throwable ignore) {
        }
        exchangeHandlerFactory = exchangeHandlerFactory1;

        Method getPathMethod1 = null;
        Method getUriMethod1 = null;
        Method getMethodMethod1 = null;

        try {
            Class<?> httpRequestClazz = Class.forName("org.apache.hc.core5.http.HttpRequest");
            getPathMethod1 = ReflectionHelper.findMethod(httpRequestClazz, "getPath", new Class[0]).method;
            getUriMethod1 = ReflectionHelper.findMethod(httpRequestClazz, "getUri", new Class[0]).method;
            getMethodMethod1 = ReflectionHelper.findMethod(httpRequestClazz, "getMethod", new Class[0]).method;
        } catch (Throwable ignore) {
        }
        getPathMethod = getPathMethod1;
        getUriMethod = getUriMethod1;
        getMethodMethod = getMethodMethod1;

        Method getCodeMethod1 = null;

        try {
            Class<?> httpResponseClazz = Class.forName("org.apache.hc.core5.http.HttpResponse");
            getCodeMethod1 = ReflectionHelper.findMethod(httpResponseClazz, "getCode", new Class[0]).method;
        } catch (Throwable ignore) {
        }

        getCodeMethod = getCodeMethod1;
    }

    /**
     * Used when the wrapper classes cannot be loaded. resolveName returns the exchange unchanged
     * and ignores the other two arguments.
     */
    private static class UnsuccessfulRequestWrapper implements SpanNameResolver {

        @Override
        public Object resolveName(Object exchange, String callerClass, String getId) {
            return exchange;
        }
    }

    @Override
    public SpanNameResolver getContext() {
        return requestWrapper;
    }

    @Override
    public AsyncPayloadHolder wrapAsyncHandler(Object response) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        if (requestProducerFactory != null && response != null && ReflectionHelper.findSuperType(response.getClass(), "org.apache.hc.core5.http.nio.AsyncRequestProducer") != null) {
            return (AsyncPayloadHolder) requestProducerFactory.create(response, null, null, 0);
        }
        if (responseConsumerFactory != null) {
            return (AsyncPayloadHolder) responseConsumerFactory.create(response, null, null, 0);
        }

        return null;
    }

    @Override
    public AsyncPayloadHolder wrapProducer(Object requestChannelClazz) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        if (requestChannelFactory != null) {
            return (AsyncPayloadHolder) requestChannelFactory.create(requestChannelClazz, null, null, 0);
        }

        return null;
    }

    @Override
    public AsyncPayloadHolder wrapRequest(Object exchangeHandlerClazz) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        if (exchangeHandlerFactory != null) {
            return (AsyncPayloadHolder) exchangeHandlerFactory.create(exchangeHandlerClazz, null, null, 0);
        }

        return null;
    }

    @Override
    public AsyncPayloadHolder unwrapRequestHolder(Object exchangeHandler) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        return wrapRequest(exchangeHandler);
    }

    @Override
    public Object unwrapProducer(Object requestProducer) {
        if (getPathMethod != null) {
            try {
                return getPathMethod.invoke(requestProducer, ReflectionHelper.NO_ARGS);
            } catch (Throwable t) {
                return null;
            }
        }

        return null;
    }

    @Override
    public Object unwrapExchange(Object requestProducer) {
        if (getUriMethod != null) {
            try {
                return getUriMethod.invoke(requestProducer, ReflectionHelper.NO_ARGS);
            } catch (Throwable t) {
                return null;
            }
        }

        return null;
    }

    @Override
    public String readUriString(Object httpRequest) {
        if (getMethodMethod != null) {
            try {
                return (String) getMethodMethod.invoke(httpRequest, ReflectionHelper.NO_ARGS);
            } catch (Throwable t) {
                return null;
            }
        }

        return null;
    }

    @Override
    public int readStatusValue(Object httpRequest) {
        if (getCodeMethod != null) {
            try {
                Object statusCode = getCodeMethod.invoke(httpRequest, ReflectionHelper.NO_ARGS);
                if (!(statusCode instanceof Integer)) {
                    return 0;
                }

                return (int) statusCode;
            } catch (Throwable t) {
                return 0;
            }
        }

        return 0;
    }
}
