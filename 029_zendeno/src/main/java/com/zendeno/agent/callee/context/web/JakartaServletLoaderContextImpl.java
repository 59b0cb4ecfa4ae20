/*
 * Reads request data from a jakarta.servlet HttpServletRequest through reflected methods, so the
 * agent needs no compile-time servlet dependency. The static initializer resolves five request
 * methods and sets available only when all of them were found. Each request reader checks
 * available first and returns null, or "GET" from getMethod, when the lookup failed or the invoked
 * call throws. resolveScripts keeps a one-entry static cache of loaded scripts shared by all
 * callers.
 */
package com.zendeno.agent.callee.context.web;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.servlet.request.AbstractRequestAccessor;
import com.zendeno.agent.probe.servlet.SplitResolution;
import com.zendeno.agent.probe.servlet.request.ServletProbe;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.util.reflect.ReflectionHelper;

import java.lang.reflect.Method;

public class JakartaServletLoaderContextImpl extends AbstractRequestAccessor {
    public static final JakartaServletLoaderContextImpl INSTANCE = new JakartaServletLoaderContextImpl();
    
    private static final Method getServletPathMethod;
    private static final Method getRequestUriMethod;
    private static final Method getQueryStringMethod;
    private static final Method getHeaderMethod;
    private static final Method getMethodMethod;
    /**
     * True only when all five lookups succeeded, so each reader can invoke its Method without a
     * separate null check.
     */
    private static final boolean available;

    /**
     * One-entry cache for resolveScripts, keyed by the identity of the script array and resolution
     * key seen last.
     */
    private static String[] cachedPatterns;
    private static SplitResolution cachedResolverKey;
    private static RequestResolverScript[] cachedScripts;

    /**
     * Marks this accessor as the jakarta.servlet variant, as opposed to the javax.servlet one.
     */
    @Override
    public boolean isJakarta()
    {
        return true;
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
     * args is passed to invoke as the whole argument array, so it must hold exactly one String
     * header name to match getHeader(String). Failures are swallowed and return null without being
     * reported.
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
     * The description is the servlet path, not the full request URI; failures are reported and
     * return null.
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
     * Falls back to "GET" when the request method cannot be read, including when the lookups
     * failed.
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
     * The cache hit test uses reference equality, so a new array with the same text loads the
     * scripts again. On a miss the scripts are loaded with this class's class loader and all three
     * cache fields are replaced.
     */
    @Override
    public RequestResolverScript[] resolveScripts(String[] scriptsText, SplitResolution key) {
        if (cachedPatterns == scriptsText && cachedResolverKey == key)
        {
            return cachedScripts;
        }
        RequestResolverScript[] scripts = ServletProbe.loadScripts(scriptsText, JakartaServletLoaderContextImpl.class.getClassLoader());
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
            // Any missing class or method leaves available false, so the request readers return
            // their defaults instead of invoking anything.
            Class<?> httpRequestClass = Class.forName("jakarta.servlet.http.HttpServletRequest");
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
