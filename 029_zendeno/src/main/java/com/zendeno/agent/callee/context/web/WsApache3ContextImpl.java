/*
 * Sets an outgoing request header on a commons-httpclient HttpMethod through a reflected
 * setRequestHeader(String, String). When the class or method is missing the call does nothing, and
 * invocation failures are ignored.
 */
package com.zendeno.agent.callee.context.web;

import com.zendeno.agent.probe.servlet.request.CallContext;
import com.zendeno.agent.util.reflect.ReflectionHelper;

import java.lang.reflect.Method;

public class WsApache3ContextImpl implements CallContext.HeaderSetter {
    public static final WsApache3ContextImpl INSTANCE = new WsApache3ContextImpl();

    private static final Method setRequestHeaderMethod;

    @Override
    public void setRequestHeader(Object info, String headerName, String headerValue) {
        if (setRequestHeaderMethod != null)
        {
            try
            {
                setRequestHeaderMethod.invoke(info, headerName, headerValue);
            }
            catch (Throwable t)
            {
            }
        }
    }

    static
    {
        Method setRequestHeaderMethodTmp = null;
        // Lookup failures are not reported; they only leave the handle null.
        try
        {
            Class<?> requestClass = Class.forName("org.apache.commons.httpclient.HttpMethod");
            setRequestHeaderMethodTmp = ReflectionHelper.findMethod(requestClass, "setRequestHeader", new Class[]{String.class, String.class}).method;
        }
        catch (Throwable t)
        {
        }
        setRequestHeaderMethod = setRequestHeaderMethodTmp;
    }
}
