/*
 * Reads Apache HttpClient 4 objects, both the classic client and the async (nio) client, through
 * reflection: request lines, status codes, route target hosts, response consumers and pooled
 * connections. It can also set a header and wrap an async response consumer in a proxy class
 * generated at load time. The static block resolves each group of handles in its own try block and
 * ignores failures, so a missing class leaves only that group null. Every accessor checks its
 * handle, invokes it, and turns a missing handle or any failure into null or 0. readEntity and
 * readContext both pass a route to getTargetHost to reach the target host.
 */
package com.zendeno.agent.callee.context.httpclient;

import com.zendeno.agent.probe.http.HttpFieldAccessor;
import com.zendeno.agent.probe.proxy.ProbeClass;
import com.zendeno.agent.probe.proxy.ProbeClassBuilder;
import com.zendeno.agent.util.reflect.ReflectionHelper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Holds only the static handles, so the single INSTANCE is shared by all callers.
 */
public class Apache4HttpLoaderContextImpl implements HttpFieldAccessor {

    public static final Apache4HttpLoaderContextImpl INSTANCE = new Apache4HttpLoaderContextImpl();

    /**
     * A factory for a proxy type built over HttpAsyncResponseConsumer. It is null when the nio
     * module is absent or proxy creation fails.
     */
    private static final ProbeClass asyncResponseConsumerFactory;

    private static final Method setHeaderMethod;

    private static final Method requestLineMethod;

    /**
     * RequestLine getters. They are applied to the object returned by unwrapRequest, not to the
     * request itself.
     */
    private static final Method requestMethodGetter;

    private static final Method requestUriGetter;

    /**
     * Looked up on AbstractClientExchangeHandler, including its supertypes, and invoked by
     * readHost.
     */
    private static final Method currentRequestGetter;

    private static final Method getStatusLineMethod;

    private static final Method statusCodeGetter;

    /**
     * Two route getters, one on the exchange handler and one on InternalState. Both results go
     * through getTargetHost.
     */
    private static final Method routeGetter;

    private static final Method internalStateRouteGetter;

    private static final Method targetHostGetter;

    private static final Method getEntityMethod;

    private static final Method responseConsumerGetter;

    /**
     * First link of the chain response proxy, then connHolder, then managedConn, read by
     * readChannel. Both fields must resolve for that chain to be used.
     */
    private static final Field responseProxyConnHolderField;

    private static final Field connectionHolderManagedConnField;

    /**
     * The managedConn field of BasicManagedEntity, read by readConnection.
     */
    private static final Field managedEntityConnField;

    /**
     * A field read directly by readFuture, without a getter.
     */
    private static final Field responseConsumerField;

    static {
        ProbeClass asyncResponseConsumerFactory1 = null;

        // Failures here are ignored, and the factory stays null, which makes readRaw return null.
        try {
            Class<?> httpAsyncResponseConsumerClazz = Class.forName("org.apache.http.nio.protocol.HttpAsyncResponseConsumer");
            asyncResponseConsumerFactory1 = ProbeClassBuilder.createProxyClass(httpAsyncResponseConsumerClazz, "com/zendeno/agent/callee/ApacheHttpAsyncResponseConsumer", false,
                    ProbeClassBuilder.ProxyModifier.MUTABLE,
                    ProbeClassBuilder.ProxyModifier.NONE,
                    ProbeClassBuilder.ProxyModifier.MUTABLE, true);
        } catch (Throwable ignore) {
        }
        asyncResponseConsumerFactory = asyncResponseConsumerFactory1;

        Method setHeaderMethod1 = null;

        try {
            Class<?> httpMessageClazz = Class.forName("org.apache.http.HttpMessage");
            setHeaderMethod1 = ReflectionHelper.findMethod(httpMessageClazz, "setHeader", String.class, String.class).method;
        } catch (Throwable ignore) {
        }
        setHeaderMethod = setHeaderMethod1;

        Field responseProxyConnHolderField1 = null;

        try {
            Class<?> httpResponseProxyClazz;
            // Falls back to ResponseProxyHandler when HttpResponseProxy cannot be loaded; the
            // connHolder field is then looked up on whichever class was found.
            try {
                httpResponseProxyClazz = Class.forName("org.apache.http.impl.execchain.HttpResponseProxy");
            } catch (Throwable t) {
                httpResponseProxyClazz = Class.forName("org.apache.http.impl.execchain.ResponseProxyHandler");
            }
            responseProxyConnHolderField1 = ReflectionHelper.findField(httpResponseProxyClazz, "connHolder").field;
        } catch (Throwable ignore) {
        }
        responseProxyConnHolderField = responseProxyConnHolderField1;

        Field connectionHolderManagedConnField1 = null;

        try {
            Class<?> connectionHolderClazz = Class.forName("org.apache.http.impl.execchain.ConnectionHolder");
            connectionHolderManagedConnField1 = ReflectionHelper.findField(connectionHolderClazz, "managedConn").field;
        } catch (Throwable ignore) {
        }
        connectionHolderManagedConnField = connectionHolderManagedConnField1;

        Field managedEntityConnField1 = null;

        try {
            Class<?> basicManagedEntityClazz = Class.forName("org.apache.http.conn.BasicManagedEntity");
            managedEntityConnField1 = ReflectionHelper.findField(basicManagedEntityClazz, "managedConn").field;
        } catch (Throwable ignore) {
        }
        managedEntityConnField = managedEntityConnField1;

        Method getEntityMethod1 = null;
        Method getStatusLineMethod1 = null;

        // Both getters share one try block, so if getEntity is not found, getStatusLine is never
        // looked up either.
        try {
            Class<?> httpResponseClazz = Class.forName("org.apache.http.HttpResponse");
            getEntityMethod1 = ReflectionHelper.findMethod(httpResponseClazz, "getEntity", new Class[0]).method;
            getStatusLineMethod1 = ReflectionHelper.findMethod(httpResponseClazz, "getStatusLine", new Class[0]).method;
        } catch (Throwable ignore) {
        }
        getEntityMethod = getEntityMethod1;
        getStatusLineMethod = getStatusLineMethod1;

        Method statusCodeGetter1 = null;

        try {
            Class<?> statusLineClazz = Class.forName("org.apache.http.StatusLine");
            statusCodeGetter1 = ReflectionHelper.findMethod(statusLineClazz, "getStatusCode", new Class[0]).method;
        } catch (Throwable ignore) {
        }
        statusCodeGetter = statusCodeGetter1;

        Method requestLineMethod1 = null;

        try {
            Class<?> httpRequestClazz = Class.forName("org.apache.http.HttpRequest");
            requestLineMethod1 = ReflectionHelper.findMethod(httpRequestClazz, "getRequestLine", new Class[0]).method;
        } catch (Throwable ignore) {
        }
        requestLineMethod = requestLineMethod1;

        Method requestUriGetter1 = null;
        Method requestMethodGetter1 = null;

        try {
            Class<?> requestLineClazz = Class.forName("org.apache.http.RequestLine");
            requestUriGetter1 = ReflectionHelper.findMethod(requestLineClazz, "getUri", new Class[0]).method;
            requestMethodGetter1 = ReflectionHelper.findMethod(requestLineClazz, "getMethod", new Class[0]).method;
        } catch (Throwable ignore) {
        }
        requestUriGetter = requestUriGetter1;
        requestMethodGetter = requestMethodGetter1;

        Method currentRequestGetter1 = null;
        Method routeGetter1 = null;

        // findMethodWithSupers also searches inherited declarations, so these getters can come
        // from superclasses of the named class.
        try {
            Class<?> abstractClientExchangeHandlerClazz = Class.forName("org.apache.http.impl.nio.client.AbstractClientExchangeHandler");
            currentRequestGetter1 = ReflectionHelper.findMethodWithSupers(abstractClientExchangeHandlerClazz, "getCurrentRequest", new Class[0]).method;
            routeGetter1 = ReflectionHelper.findMethodWithSupers(abstractClientExchangeHandlerClazz, "getRoute", new Class[0]).method;
        } catch (Throwable ignore) {
        }
        currentRequestGetter = currentRequestGetter1;
        routeGetter = routeGetter1;

        Method targetHostGetter1 = null;

        try {
            Class<?> routeInfoClazz = Class.forName("org.apache.http.conn.routing.RouteInfo");
            targetHostGetter1 = ReflectionHelper.findMethod(routeInfoClazz, "getTargetHost", new Class[0]).method;
        } catch (Throwable ignore) {
        }
        targetHostGetter = targetHostGetter1;

        Method internalStateRouteGetter1 = null;
        Method responseConsumerGetter1 = null;

        try {
            Class<?> internalStateClazz = Class.forName("org.apache.http.impl.nio.client.InternalState");
            internalStateRouteGetter1 = ReflectionHelper.findMethodWithSupers(internalStateClazz, "getRoute", new Class[0]).method;
            responseConsumerGetter1 = ReflectionHelper.findMethodWithSupers(internalStateClazz, "getResponseConsumer", new Class[0]).method;
        } catch (Throwable ignore) {
        }
        internalStateRouteGetter = internalStateRouteGetter1;
        responseConsumerGetter = responseConsumerGetter1;

        Field responseConsumerField1 = null;

        try {
            Class<?> defaultClientExchangeHandlerImplClazz = Class.forName("org.apache.http.impl.nio.client.DefaultClientExchangeHandlerImpl");
            responseConsumerField1 = ReflectionHelper.findField(defaultClientExchangeHandlerImplClazz, "responseConsumer").field;
        } catch (Throwable ignore) {
        }
        responseConsumerField = responseConsumerField1;
    }

    @Override
    public Object readRaw(Object response) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        if (asyncResponseConsumerFactory != null) {
            return asyncResponseConsumerFactory.create(response, null, null, 0);
        }

        return null;
    }

    @Override
    public void writeHeader(Object response, String name, String value) {
        if (setHeaderMethod != null) {
            try {
                setHeaderMethod.invoke(response, name, value);
            } catch (Throwable ignore) {
            }
        }
    }

    @Override
    public Object unwrapRequest(Object response) {
        if (requestLineMethod != null) {
            try {
                return requestLineMethod.invoke(response);
            } catch (Throwable t) {
                return null;
            }
        }

        return null;
    }

    @Override
    public String readMethod(Object upstream) {
        if (requestMethodGetter != null) {
            try {
                return (String) requestMethodGetter.invoke(upstream);
            } catch (Throwable t) {
                return null;
            }
        }

        return null;
    }

    @Override
    public String readUri(Object upstream) {
        if (requestUriGetter != null) {
            try {
                return (String) requestUriGetter.invoke(upstream);
            } catch (Throwable t) {
                return null;
            }
        }

        return null;
    }

    @Override
    public int readStatusCode(Object response) {
        if (getStatusLineMethod != null && statusCodeGetter != null) {
            try {
                Object statusLine = getStatusLineMethod.invoke(response, ReflectionHelper.NO_ARGS);
                if (statusLine == null) {
                    return 0;
                }

                Object statusCodeObject = statusCodeGetter.invoke(statusLine);
                if (!(statusCodeObject instanceof Integer)) {
                    return 0;
                }

                return (int) statusCodeObject;
            } catch (Throwable t) {
                return 0;
            }
        }

        return 0;
    }

    @Override
    public Object readHost(Object upstream) {
        if (currentRequestGetter != null) {
            try {
                return currentRequestGetter.invoke(upstream);
            } catch (Throwable t) {
                return null;
            }
        }

        return null;
    }

    @Override
    public Object readEntity(Object upstream) {
        if (routeGetter != null) {
            try {
                Object route = routeGetter.invoke(upstream);
                return getTargetHost(route);
            } catch (Throwable t) {
                return null;
            }
        }

        return null;
    }

    @Override
    public Object readContext(Object upstream) {
        if (internalStateRouteGetter != null) {
            try {
                Object route = internalStateRouteGetter.invoke(upstream);
                return getTargetHost(route);
            } catch (Throwable t) {
                return null;
            }
        }

        return null;
    }

    /**
     * Lets invocation exceptions reach the caller, and each caller catches them and returns null.
     * A null route or a missing handle gives null without an invocation.
     */
    private Object getTargetHost(Object route) throws InvocationTargetException, IllegalAccessException {
        if (route == null || targetHostGetter == null) {
            return null;
        }

        return targetHostGetter.invoke(route, ReflectionHelper.NO_ARGS);
    }

    @Override
    public Object readResponse(Object alpha) {
        if (responseConsumerGetter != null) {
            try {
                return responseConsumerGetter.invoke(alpha);
            } catch (Throwable t) {
                return null;
            }
        }

        return null;
    }

    @Override
    public Object readFuture(Object value) {
        if (responseConsumerField != null) {
            try {
                return responseConsumerField.get(value);
            } catch (Throwable t) {
                return null;
            }
        }


        return null;
    }

    @Override
    public Object readChannel(Object response) {
        if (responseProxyConnHolderField != null && connectionHolderManagedConnField != null) {
            try {
                Object connHolder = responseProxyConnHolderField.get(response);
                if (connHolder == null) {
                    return null;
                }

                return connectionHolderManagedConnField.get(connHolder);
            } catch (Throwable t) {
                return null;
            }
        }

        return null;
    }

    @Override
    public Object readConnection(Object response) {
        if (getEntityMethod != null && managedEntityConnField != null) {
            try {
                Object entity = getEntityMethod.invoke(response, ReflectionHelper.NO_ARGS);
                if (entity == null) {
                    return null;
                }

                if (entity.getClass().getName().equals("org.apache.http.conn.BasicManagedEntity")) {
                    return managedEntityConnField.get(entity);
                }
            } catch (Throwable t) {
                return null;
            }
        }

        return null;
    }
}
