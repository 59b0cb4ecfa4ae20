/*
 * Reads request and response details from Apache HttpAsyncClient internals by reflection, and
 * wraps response consumers in generated proxy classes. Each getter looks up its Method or Field
 * the first time it is called, based on the class of the first object or Class argument it gets,
 * and keeps that handle in an instance field for later calls. Several getters chain:
 * getRequestLine yields the object that getRequestMethod and getRequestUri read, and getStatusCode
 * reads the status line before its code. Both route getters pass the route through getTargetHost,
 * so they return the target host rather than the route.
 */
package com.zendeno.agent.probe.apache5.http;

import com.zendeno.agent.probe.instrument.FrameListenerFactory;
import com.zendeno.agent.probe.instrument.ProxyGenerator;
import com.zendeno.agent.probe.instrument.ProxyGenerator.AccessMode;
import com.zendeno.agent.util.reflect.ClassHandle;
import com.zendeno.agent.util.reflect.HttpConstants;
import com.zendeno.agent.util.reflect.MethodLookup;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

//! methods accessing internal fields and methods in org.apache.http.impl.nio.client
class ApacheHttpAsyncAccessor extends HttpConstants {
    /**
     * Every handle starts at the inherited sentinel value, which the getters test by identity to
     * decide whether the lookup must still run; after that the first resolved handle is reused for
     * all objects, so later objects must be of a type the handle applies to.
     */
    private Method setHeaderMethod = sentinelMethod;
    private Method requestLineMethod = sentinelMethod;
    private Method requestMethodMethod = sentinelMethod;
    private Method requestUriMethod = sentinelMethod;
    private Method currentRequestMethod = sentinelMethod;
    private Method statusLineMethod = sentinelMethod;
    private Method statusCodeMethod = sentinelMethod;
    private Method routeHandlerMethod = sentinelMethod;
    private Method routeMethod = sentinelMethod;
    private Method targetHostMethod = sentinelMethod;
    private Method entityMethod = sentinelMethod;
    private Method responseConsumerMethod = sentinelMethod;
    private Field connHolderField = sentinelField;
    /**
     * managedConnField and the field below resolve the same name but serve different getters, so
     * each keeps the handle found on the class of the objects passed to its own getter.
     */
    private Field managedConnField = sentinelField;
    // cached separately from managedConnField
    private Field managedConnFieldAlt = sentinelField;
    private Field responseConsumerField = sentinelField;
    /**
     * Last proxy factory built by wrap, which also reports the class it wraps.
     */
    private FrameListenerFactory wrapperClass;

    public Object wrap(Object obj, Class c) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        FrameListenerFactory factory = wrapperClass;

        // A new factory is generated only when none exists yet or the requested class differs from
        // the one the cached factory wraps, so alternating between two classes rebuilds it on each
        // switch.
        if (factory == null || factory.getWrappedClass() != c) {
            factory = ProxyGenerator.getOrCreate(c, "com/zendeno/agent/callee/ApacheHttpAsyncResponseConsumer", false, AccessMode.MUTABLE, AccessMode.NONE, AccessMode.MUTABLE);
            wrapperClass = factory;
        }
        // The proxy is created around obj, with the remaining arguments left null and zero.
        return factory.create(obj, null, null, 0);
    }

    public void setHeader(boolean exceptionsAllowed, Object requester, String headerName, String value) {
        if (setHeaderMethod == sentinelMethod) {

            // The HttpMessage type is searched for from the requester's class; when it isn't
            // found, setHeader is looked up on the requester's own class instead.
            ClassHandle c  = MethodLookup.findClassFromClass(requester.getClass(), "org.apache.http.HttpMessage");
            setHeaderMethod = MethodLookup.findPublicMethod(c.clazz != null ? c.clazz : requester.getClass(), "setHeader", String.class, String.class).method;

        }
        invokeMethodArgs(exceptionsAllowed, setHeaderMethod, requester, headerName, value);
    }

    public Object getConnHolder(boolean exceptionsAllowed, Object obj) {
        // The result of resolveField is written back so the resolved handle is kept for the next
        // call.
        connHolderField = resolveField(connHolderField, obj.getClass(), "connHolder");
        return getField(exceptionsAllowed, connHolderField, obj);
    }

    public Object getManagedConn(boolean exceptionsAllowed, Object obj) {
        managedConnField = resolveField(managedConnField, obj.getClass(), "managedConn");
        return getField(exceptionsAllowed, managedConnField, obj);
    }

    public Object getManagedConnection(boolean exceptionsAllowed, Object obj) {
        managedConnFieldAlt = resolveField(managedConnFieldAlt, obj.getClass(), "managedConn");
        return getField(exceptionsAllowed, managedConnFieldAlt, obj);
    }

    public Object getRequestLine(boolean exceptionsAllowed, Object obj) {
        if (requestLineMethod == sentinelMethod) {
            ClassHandle c  = MethodLookup.findClassFromClass(obj.getClass(), "org.apache.http.HttpRequest");
            requestLineMethod = MethodLookup.findPublicMethod(c.clazz != null ? c.clazz : obj.getClass(), "getRequestLine").method;
        }
        return invokeMethod(exceptionsAllowed, requestLineMethod, obj);
    }

    public String getRequestMethod(boolean exceptionsAllowed, Object obj) {
        if (requestMethodMethod == sentinelMethod) {
            // getRequestMethod and getRequestUri expect the RequestLine object returned by
            // getRequestLine, not the request itself.
            ClassHandle c  = MethodLookup.findClassFromClass(obj.getClass(), "org.apache.http.RequestLine");
            requestMethodMethod = MethodLookup.findPublicMethod(c.clazz != null ? c.clazz : obj.getClass(), "getMethod").method;
        }
        return (String)invokeMethod(exceptionsAllowed, requestMethodMethod, obj);
    }

    public String getRequestUri(boolean exceptionsAllowed, Object obj) {
        if (requestUriMethod == sentinelMethod) {
            ClassHandle c = MethodLookup.findClassFromClass(obj.getClass(), "org.apache.http.RequestLine");
            requestUriMethod = MethodLookup.findPublicMethod(c.clazz != null ? c.clazz : obj.getClass(), "getUri").method;
        }
        return (String)invokeMethod(exceptionsAllowed, requestUriMethod, obj);
    }

    public int getStatusCode(boolean exceptionsAllowed, Class rCtxClazz ,Object obj) {
        if (statusLineMethod == sentinelMethod) {
            // Unlike the other getters, the response type is searched for from the passed
            // rCtxClazz, but when it isn't found the fallback is obj's own class.
            ClassHandle c =  MethodLookup.findClassFromClass(rCtxClazz, "org.apache.http.HttpResponse");
            statusLineMethod = MethodLookup.findPublicMethod(c.clazz != null ? c.clazz : obj.getClass(), "getStatusLine").method;
        }
        Object statusLine = invokeMethod(exceptionsAllowed, statusLineMethod, obj);
        Object result = null;
        // A missing status line or a non-Integer result both end in 0; for example, a status line
        // whose getStatusCode returns Integer 404 yields 404, while a null status line yields 0.
        if (statusLine != null) {
            if (statusCodeMethod == sentinelMethod) {
                ClassHandle c =  MethodLookup.findClassFromClass(statusLine.getClass(), "org.apache.http.StatusLine");
                statusCodeMethod = MethodLookup.findPublicMethod(c.clazz != null ? c.clazz : statusLine.getClass(), "getStatusCode").method;
            }
            result = invokeMethod(exceptionsAllowed, statusCodeMethod, statusLine);
            if (result instanceof Integer) {
                return ((Integer) result).intValue();
            }
        }
        return 0;
    }

    public Object getCurrentRequest(boolean exceptionsAllowed, Object obj) {
        if (currentRequestMethod == sentinelMethod) {
            // When the handler class isn't found among obj's types, null is stored as the method,
            // and the invoke below receives that null.
            ClassHandle handleClass = MethodLookup.findClassFromObject(obj, "org.apache.http.impl.nio.client.AbstractClientExchangeHandler");
            if (handleClass.clazz == null) {
                currentRequestMethod = null;
            } else {
                // findMethodHierarchy is used here instead of findPublicMethod, and the empty
                // parameter type array selects the no-argument getCurrentRequest.
                currentRequestMethod = MethodLookup.findMethodHierarchy(handleClass.clazz, "getCurrentRequest", new Class[0]).method;
            }
        }
        return invokeMethod(exceptionsAllowed, currentRequestMethod, obj);
    }

    public Object getRouteFromHandler(boolean exceptionsAllowed, Object handler) {
        if (routeHandlerMethod == sentinelMethod) {
            ClassHandle handleClass = MethodLookup.findClassFromObject(handler, "org.apache.http.impl.nio.client.AbstractClientExchangeHandler");
            if (handleClass.clazz == null) {
                routeHandlerMethod = null;
            } else {
                routeHandlerMethod = MethodLookup.findMethodHierarchy(handleClass.clazz, "getRoute", new Class[0]).method;
            }
        }
        // parent holds the route object; getTargetHost turns it into the target host, so this
        // method returns the host, not the route.
        Object parent = invokeMethod(exceptionsAllowed, routeHandlerMethod, handler);
        return getTargetHost(exceptionsAllowed, parent);
    }

    public Object getRoute(boolean exceptionsAllowed, Object requestHandler) {
        if (routeMethod == sentinelMethod) {
            // There is no type search here: getRoute is looked up through the concrete class of
            // the first requestHandler.
            routeMethod = MethodLookup.findMethodHierarchy(requestHandler.getClass(), "getRoute", new Class[0]).method;
        }
        Object parent = invokeMethod(exceptionsAllowed, routeMethod, requestHandler);
        return getTargetHost(exceptionsAllowed, parent);
    }

    private Object getTargetHost(boolean exceptionsAllowed, Object parent) {
        // A null route returns null without resolving targetHostMethod, so that lookup waits for
        // the first non-null route.
        if (parent != null) {
            if (targetHostMethod == sentinelMethod) {
                ClassHandle c = MethodLookup.findClassFromObject(parent, "org.apache.http.conn.routing.RouteInfo");
                // RouteInfo is searched for among parent's types, falling back to parent's own
                // class.
                targetHostMethod = MethodLookup.findPublicMethod(c.clazz != null ? c.clazz : parent.getClass(), "getTargetHost").method;
            }
            Object o = invokeMethod(exceptionsAllowed, targetHostMethod, parent);
            return o;
        } else {
            return null;
        }
    }

    public Object getEntity(boolean exceptionsAllowed, Object consumer) {
        if (entityMethod == sentinelMethod) {

            // The HttpResponse type is searched for among the consumer's own types, so consumer is
            // expected to be a response object here; no fallback class is tried, and a miss stores
            // null.
            ClassHandle c =  MethodLookup.findClassFromObject(consumer, "org.apache.http.HttpResponse");

            if (c.clazz == null) {
                entityMethod = null;
            } else {
                entityMethod = MethodLookup.findPublicMethod(c.clazz, "getEntity").method;
            }
        }
        return invokeMethod(exceptionsAllowed, entityMethod, consumer);
    }

    public Object getResponseConsumer(boolean exceptionsAllowed, Class clz, Object consumer) {
        if (responseConsumerMethod == sentinelMethod) {
            // The InternalState class is searched for from clz, while the method is then invoked
            // on consumer.
            ClassHandle c = MethodLookup.findClassFromClass(clz, "org.apache.http.impl.nio.client.InternalState");
            if (c.clazz == null) {
                responseConsumerMethod = null;
            } else {
                responseConsumerMethod = MethodLookup.findMethodHierarchy(c.clazz, "getResponseConsumer", new Class[0]).method;
            }
        }
        return invokeMethod(exceptionsAllowed, responseConsumerMethod, consumer);
    }

    public Object getResponseConsumerField(boolean exceptionsAllowed,Class rCtx ,Object consumer) {
        if (responseConsumerField == sentinelField) {
            // The field is looked up directly on rCtx with no type search, and the first result is
            // kept for later calls on any consumer.
            responseConsumerField = MethodLookup.findFieldHandle(rCtx, "responseConsumer").field;
        }
        return getField(exceptionsAllowed, responseConsumerField, consumer);
    }
}
