/*
 * Returns the service name of a jakarta.xml.ws Service instance by calling getServiceName
 * reflectively. It returns null when the class is absent, the object is another type, or the call
 * fails, and failures are not reported.
 */
package com.zendeno.agent.callee.context.web;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.servlet.request.CallContext;
import com.zendeno.agent.util.reflect.ReflectionHelper;

import java.lang.reflect.Method;

public class JakartaWsLoaderContextImpl implements CallContext.ServiceAccessor {
    public static final JakartaWsLoaderContextImpl INSTANCE = new JakartaWsLoaderContextImpl();

    private static final Class serviceClass;
    private static final Method getServiceNameMethod;

    @Override
    public Object getServiceName(Object service) {
        // The isInstance test keeps the reflected method from being invoked on unrelated objects;
        // it is also false for null.
        if (serviceClass != null && getServiceNameMethod != null && serviceClass.isInstance(service))
        {
            try
            {
                return getServiceNameMethod.invoke(service, ReflectionHelper.NO_ARGS);
            }
            catch (Throwable t)
            {
            }
        }
        return null;
    }

    static
    {
        Method getServiceNameMethodTmp = null;
        Class serviceClassTmp = null;
        try
        {
            serviceClassTmp = Class.forName("jakarta.xml.ws.Service");
            getServiceNameMethodTmp = ReflectionHelper.findMethod(serviceClassTmp, "getServiceName", new Class[0]).method;
        }
        catch (Throwable t)
        {
            ProbeHandler.handleThrowable(t);
        }
        serviceClass = serviceClassTmp;
        getServiceNameMethod = getServiceNameMethodTmp;
    }
}
