/*
 * Reads request data from a javax.servlet HttpServletRequest through reflected methods. The static
 * initializer resolves five request methods and sets available only when every lookup succeeded.
 * Each request reader checks that flag, then invokes its method; on failure it returns null, or
 * "GET" from getMethod. resolveScripts holds a one-entry static cache of loaded scripts keyed by
 * array and key identity.
 */
package com.zendeno.agent.callee.context.web;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.servlet.request.AbstractRequestAccessor;
import com.zendeno.agent.probe.servlet.SplitResolution;
import com.zendeno.agent.probe.servlet.request.ServletProbe;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.util.reflect.ReflectionHelper;

import java.lang.reflect.Method;

public class ServletLoaderContextImpl extends AbstractRequestAccessor {
    public static final ServletLoaderContextImpl INSTANCE = new ServletLoaderContextImpl();
    
    private static final Method getServletPathMethod;
    private static final Method getRequestUriMethod;
    private static final Method getQueryStringMethod;
    private static final Method getHeaderMethod;
    private static final Method getMethodMethod;
    /**
     * Set only after all five lookups return, so when it is true each Method field is non-null.
     */
    private static final boolean available;

    /**
     * Single cached result of resolveScripts, shared by every caller of this class.
     */
    private static String[] cachedPatterns;
    private static SplitResolution cachedResolverKey;
    private static RequestResolverScript[] cachedScripts;

    /**
     * Marks this accessor as the javax.servlet variant, not the jakarta.servlet one.
     */
    @Override
    public boolean isJakarta()
    {
        return false;
    }

    @Override
    public String getQueryString(Object request) {
        if (available)
        {
            try
            {
                return (String)getQueryStringMethod.invoke(request, ReflectionHelper.NO_ARGS);
            }
            catch (Throwable t)
            {
                ProbeHandler.handleThrowable(t);
            }
        }
        return null;
    }

    /**
     * args becomes the reflected call's argument array and must hold exactly one String header
     * name; failures return null and are not reported.
     */
    @Override
    public String getHeaders(Object request, Object[] args) {
        if (available)
        {
            try
            {
                return (String)getHeaderMethod.invoke(request, args);
            }
            catch (Throwable t)
            {
            }
        }
        return null;
    }

    @Override
    public String getHeader(Object request, String str) {
        if (available)
        {
            try
            {
                return (String)getHeaderMethod.invoke(request, str);
            }
            catch (Throwable t)
            {
            }
        }
        return null;
    }

    /**
     * Uses the servlet path as the description; a failure is reported and returns null.
     */
    @Override
    public String getRequestDescription(Object request) {
        if (available)
        {
            try
            {
                return (String)getServletPathMethod.invoke(request, ReflectionHelper.NO_ARGS);
            }
            catch (Throwable t)
            {
                ProbeHandler.handleThrowable(t);
            }
        }
        return null;
    }

    @Override
    public String getRequestUri(Object request) {
        if (available)
        {
            try
            {
                return (String)getRequestUriMethod.invoke(request, ReflectionHelper.NO_ARGS);
            }
            catch (Throwable t)
            {
            }
        }
        return null;
    }

    /**
     * Defaults to "GET" when the flag is false or the call throws.
     */
    @Override
    public String getMethod(Object request) {
        if (available)
        {
            try
            {
                return (String)getMethodMethod.invoke(request, ReflectionHelper.NO_ARGS);
            }
            catch (Throwable t)
            {
            }
        }
        return "GET";
    }

    @Override
    public boolean isEnabled() {
        return available;
    }

    /**
     * Reference equality on both inputs decides a hit, so equal content in a new array still
     * reloads. A miss loads through this class's class loader and replaces the cached array, key
     * and scripts together.
     */
    @Override
    public RequestResolverScript[] resolveScripts(String[] scriptsText, SplitResolution key) {
        if (cachedPatterns == scriptsText && cachedResolverKey == key)
        {
            return cachedScripts;
        }
        RequestResolverScript[] scripts = ServletProbe.loadScripts(scriptsText, ServletLoaderContextImpl.class.getClassLoader());
        cachedPatterns = scriptsText;
        cachedResolverKey = key;
        cachedScripts = scripts;
        return scripts;
    }
    
    static {
        Method getServletPathMethodTmp = null;
        Method getRequestUriMethodTmp = null;
        Method getQueryStringMethodTmp = null;
        Method getHeaderMethodTmp = null;
        Method getMethodMethodTmp = null;
        boolean availableTmp = false;
        try
        {
            // If the javax servlet API cannot be loaded, the catch leaves every handle null and
            // available false.
            Class<?> httpRequestClass = Class.forName("javax.servlet.http.HttpServletRequest");
            getServletPathMethodTmp = ReflectionHelper.findMethod(httpRequestClass, "getServletPath", new Class[0]).method;
            getRequestUriMethodTmp = ReflectionHelper.findMethod(httpRequestClass, "getRequestURI", new Class[0]).method;
            getQueryStringMethodTmp = ReflectionHelper.findMethod(httpRequestClass, "getQueryString", new Class[0]).method;
            getHeaderMethodTmp = ReflectionHelper.findMethod(httpRequestClass, "getHeader", new Class[]{String.class}).method;
            getMethodMethodTmp = ReflectionHelper.findMethod(httpRequestClass, "getMethod", new Class[0]).method;
            availableTmp = true;
        }
        catch (Throwable t)
        {
            ProbeHandler.handleThrowable(t);
        }
        getServletPathMethod = getServletPathMethodTmp;
        getRequestUriMethod = getRequestUriMethodTmp;
        getQueryStringMethod = getQueryStringMethodTmp;
        getHeaderMethod = getHeaderMethodTmp;
        getMethodMethod = getMethodMethodTmp;
        available = availableTmp;
    }

}
