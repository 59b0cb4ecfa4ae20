/*
 * Provides one process-wide header accessor for request objects of the JDK's built-in HTTP client.
 * The static initializer loads ReflectiveHeaderAccessor from the agent jar through the platform
 * class loader and instantiates it. If loading or construction fails, it falls back to an accessor
 * that ignores writes and returns null headers. The reflective accessor resolves internal JDK
 * methods once and swallows every failure, so callers see a no-op or null rather than an
 * exception.
 */
package com.zendeno.agent.probe.http;

import com.zendeno.agent.Agent;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.support.ClassDefiner;
import com.zendeno.agent.util.reflect.ReflectionHelper;

import java.lang.reflect.Method;
import java.util.Map;

public abstract class HttpHeaderAccessor
{
    /**
     * This is never null after class initialization: it holds either the reflective accessor or
     * the no-op fallback.
     */
    public static final HttpHeaderAccessor instance;

    public abstract void setHeader(Object requestObj, String headerName, String headerValue);

    public abstract Map getHeaders(Object requestObj);

    static
    {
        HttpHeaderAccessor accessor = null;
        // A null result here leads straight to the no-op fallback.
        Class headerAccessorCls =
            ClassDefiner.loadClassFromJar(
                ReflectiveHeaderAccessor.class.getName(),
                Agent.getAgentPath(),
                ClassDefiner.getPlatformLoader());

        if (headerAccessorCls != null)
        {
            try
            {
                // Any throwable from instantiation is reported and treated as having no accessor.
                accessor = (HttpHeaderAccessor) headerAccessorCls.newInstance();
            }
            catch (Throwable t)
            {
                ProbeHandler.handleThrowable(t);
                accessor = null;
            }
        }

        // No-op accessor when the reflective one is not available
        if (accessor == null)
        {
            accessor = new HttpHeaderAccessor()
            {
                @Override
                public void setHeader(Object request, String headerName, String headerValue)
                {
                }

                @Override
                public Map getHeaders(Object request)
                {
                    return null;
                }
            };
        }

        instance = accessor;
    }

    public static class ReflectiveHeaderAccessor extends HttpHeaderAccessor
    {
        private static final Method setHeaderMethod;
        private static final Method getBuilderMethod;
        private static final Method mapMethod;

        static
        {
            Method m1 = null;
            Method m2 = null;
            try
            {
                // A missing class, or a failure on the first lookup, leaves both methods null. The
                // map method is resolved in a separate try, so its failure disables only
                // getHeaders.
                Class implCls = Class.forName("jdk.internal.net.http.HttpRequestImpl");
                m1 = ReflectionHelper.findMethodWithSupers(implCls, "setSystemHeader",
                    new Class[] {String.class, String.class}).method;
                m2 = ReflectionHelper.findMethodWithSupers(implCls, "getSystemHeadersBuilder",
                    new Class[0]).method;
            }
            catch (Throwable ignored)
            {
            }
            setHeaderMethod = m1;
            getBuilderMethod = m2;

            Method m3 = null;
            try
            {
                Class builderCls = Class.forName("jdk.internal.net.http.common.HttpHeadersBuilder");
                m3 = ReflectionHelper.findMethodWithSupers(builderCls, "map",
                    new Class[0]).method;
            }
            catch (Throwable ignored)
            {
            }
            mapMethod = m3;
        }

        @Override
        public Map getHeaders(Object requestObj)
        {
            // If either lookup failed the headers cannot be read, so null is returned rather than
            // an empty map.
            if (getBuilderMethod == null || mapMethod == null)
            {
                return null;
            }
            try
            {
                Object builder = getBuilderMethod.invoke(requestObj, ReflectionHelper.NO_ARGS);
                if (builder == null)
                    return null;
                // Returns whatever the builder's map() yields. Any invocation failure, such as a
                // requestObj of another type, ends in null.
                return (Map) mapMethod.invoke(builder, ReflectionHelper.NO_ARGS);
            }
            catch (Throwable ignored)
            {
            }
            return null;
        }

        @Override
        public void setHeader(Object requestObj, String headerName, String headerValue)
        {
            // Does nothing when the setter was not resolved. An invocation failure is swallowed as
            // well.
            if (setHeaderMethod == null)
                return;
            try
            {
                setHeaderMethod.invoke(requestObj, headerName, headerValue);
            }
            catch (Throwable ignored)
            {
            }
        }
    }
}
