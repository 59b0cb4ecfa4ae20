/*
 * Looks up javax.xml.ws.Service and its getServiceName method by reflection once, at class
 * initialization, and the shared INSTANCE then returns the service name of a given object, or null
 * whenever that is not possible.
 */
package com.zendeno.agent.callee.context.web;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.servlet.request.CallContext;
import com.zendeno.agent.util.reflect.ReflectionHelper;

import java.lang.reflect.Method;

public class WsLoaderContextImpl implements CallContext.ServiceAccessor {

    public static final WsLoaderContextImpl INSTANCE = new WsLoaderContextImpl();

    private static final Class serviceClass;

    private static final Method serviceNameMethod;

    static {
        // The lookup result goes into locals first, so each static final field is assigned exactly
        // once, even when the lookup throws.
        Class<?> clazz = null;
        Method method = null;
        try {
            clazz = Class.forName("javax.xml.ws.Service");
            method = ReflectionHelper.findMethod(clazz, "getServiceName", new Class[0]).method;
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        serviceClass = clazz;
        serviceNameMethod = method;
    }

    @Override
    public Object getServiceName(Object wsLoader) {
        // Null, a non-Service argument, or a failed lookup all fall through to null. An exception
        // from the reflective call is also swallowed and gives null.
        if (serviceClass != null && serviceNameMethod != null && serviceClass.isInstance(wsLoader))
            try {
                return serviceNameMethod.invoke(wsLoader, ReflectionHelper.NO_ARGS);
            } catch (Throwable ignored) {
            }
        return null;
    }
}
