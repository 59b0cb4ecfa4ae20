/*
 * Returns the value of a JAX-WS runtime Fiber's getPacket method, called reflectively. If the
 * Fiber class or method cannot be found the handle stays null and getPacket returns null;
 * invocation failures also yield null without being reported.
 */
package com.zendeno.agent.callee.context.web;

import com.zendeno.agent.probe.servlet.request.CallContext;
import com.zendeno.agent.util.reflect.ReflectionHelper;

import java.lang.reflect.Method;

public class WsFiberContextImpl implements CallContext.FiberAccessor {
    public static final WsFiberContextImpl INSTANCE = new WsFiberContextImpl();
    private static final Method getPacketMethod;

    @Override
    public Object getPacket(Object fiber) {
        if (getPacketMethod != null)
        {
            try
            {
                return getPacketMethod.invoke(fiber, ReflectionHelper.NO_ARGS);
            }
            catch (Throwable t)
            {
            }
        }
        return null;
    }

    static
    {
        Method getPacketMethodTmp = null;
        try
        {
            Class<?> fiberClass = Class.forName("com.sun.xml.ws.api.pipe.Fiber");
            getPacketMethodTmp = ReflectionHelper.findMethod(fiberClass, "getPacket", new Class[0]).method;
        }
        catch (Throwable t)
        {

        }
        getPacketMethod = getPacketMethodTmp;
    }
}
