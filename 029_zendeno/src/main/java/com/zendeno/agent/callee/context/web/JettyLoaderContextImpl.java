/*
 * Reads request data from a Jetty server Request by reflection. The method and header map come
 * straight from the request; path and query come from its HttpURI, and single header values from
 * its HttpFields. There is no availability flag: each method tests only the handle it checks and
 * swallows failures. They return null, or an empty string from getMethod. resolveScripts keeps its
 * own one-entry static cache keyed by array and key identity.
 */
package com.zendeno.agent.callee.context.web;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.servlet.request.RequestAccessor;
import com.zendeno.agent.probe.servlet.SplitResolution;
import com.zendeno.agent.probe.servlet.request.ServletProbe;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.util.reflect.ReflectionHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class JettyLoaderContextImpl implements RequestAccessor {
    public static final JettyLoaderContextImpl INSTANCE = new JettyLoaderContextImpl();

    private static final Method getMethodMethod;
    private static final Method getHeadersMethod;
    private static final Method getHttpUriMethod;
    private static final Method getQueryMethod;
    private static final Method getPathMethod;
    /**
     * HttpFields.get(String), applied to the object returned by the request's getHeaders.
     */
    private static final Method getHeaderValueMethod;

    private static String[] cachedPatterns;
    private static SplitResolution cachedResolverKey;
    private static RequestResolverScript[] cachedScripts;

    /**
     * Returns an empty string, not "GET", when the method is null, unknown or unreadable.
     */
    @Override
    public String getMethod(Object request) {
        if (getMethodMethod != null)
        {
            try
            {
                Object methodObj = getMethodMethod.invoke(request);
                if (methodObj == null)
                {
                    return "";
                }
                return (String)methodObj;
            }
            catch (Throwable t)
            {

            }
        }
        return "";
    }

	/**
	 * Shared first step of the URI readers. A missing handle yields null, while invocation
	 * exceptions propagate to the caller's catch.
	 */
	private Object getHttpUri(Object request) throws InvocationTargetException, IllegalAccessException {
        if (getHttpUriMethod != null)
        {
            return getHttpUriMethod.invoke(request);
        }
        return null;
    }

    @Override
    public String getQueryString(Object request) {
        if (getQueryMethod != null)
        {
            try
            {
                Object httpUri = getHttpUri(request);
                if (httpUri == null)
                {
                    return null;
                }
                return (String) getQueryMethod.invoke(httpUri);
            }
            catch (Throwable t)
            {

            }
        }
        return null;
    }

    /**
     * The request URI here is HttpURI.getPath, so it holds only the path; the query is read
     * separately by getQueryString.
     */
    @Override
    public String getRequestUri(Object request) {
        if (getPathMethod != null)
        {
            try
            {
                Object httpUri = getHttpUri(request);
                if (httpUri == null)
                {
                    return null;
                }
                return (String) getPathMethod.invoke(httpUri);
            }
            catch (Throwable t)
            {

            }
        }
        return null;
    }

    /**
     * Two steps: fetch the request's HttpFields, then call get on it with args as the argument
     * array, which must hold one String header name.
     */
    @Override
    public String getHeaders(Object request, Object[] args) {
        if (getHeadersMethod != null)
        {
            try
            {
                Object headers = getHeadersMethod.invoke(request);
                if (headers == null)
                {
                    return null;
                }
                return (String) getHeaderValueMethod.invoke(headers, args);
            }
            catch (Throwable t)
            {

            }
        }
        return null;
    }

    @Override
    public String getHeader(Object request, String header) {
        if (getHeadersMethod != null)
        {
            try
            {
                Object headers = getHeadersMethod.invoke(request);
                if (headers == null)
                {
                    return null;
                }
                return (String) getHeaderValueMethod.invoke(headers, header);
            }
            catch (Throwable t)
            {

            }
        }
        return null;
    }

    /**
     * Always reports no servlet support for this accessor.
     */
    @Override
    public boolean isServletAvailable() {
        return false;
    }

    /**
     * A hit needs the very same array and key objects as the previous call. A miss loads scripts
     * with this class's loader and overwrites all three cache fields.
     */
    @Override
    public RequestResolverScript[] resolveScripts(String[] scriptsText, SplitResolution key) {
        if (cachedPatterns == scriptsText && cachedResolverKey == key)
        {
            return cachedScripts;
        }
        RequestResolverScript[] scripts = ServletProbe.loadScripts(scriptsText, JettyLoaderContextImpl.class.getClassLoader());
        cachedPatterns = scriptsText;
        cachedResolverKey = key;
        cachedScripts = scripts;
        return scripts;
    }

    @Override
    public boolean isJakarta() {
        return false;
    }


    static
    {
        Method methodMethodTmp = null;
        Method getHeadersMethodTmp = null;
        Method getHttpUriMethodTmp = null;
        Method getQueryMethodTmp = null;
        Method getPathMethodTmp = null;
        Method getHeaderValueMethodTmp = null;

        // All lookups share one try, so a failure stops at that point. For example, a missing
        // HttpFields class leaves only the header value handle null, while the request and URI
        // handles stay set.
        try
        {
            Class<?> requestClass = Class.forName("org.eclipse.jetty.server.Request");
            methodMethodTmp = ReflectionHelper.findMethod(requestClass, "getMethod", new Class[0]).method;
            getHeadersMethodTmp = ReflectionHelper.findMethod(requestClass, "getHeaders", new Class[0]).method;
            getHttpUriMethodTmp = ReflectionHelper.findMethod(requestClass, "getHttpURI", new Class[0]).method;

            Class<?> httpUriClass = Class.forName("org.eclipse.jetty.http.HttpURI");
            getQueryMethodTmp = ReflectionHelper.findMethod(httpUriClass, "getQuery", new Class[0]).method;
            getPathMethodTmp = ReflectionHelper.findMethod(httpUriClass, "getPath", new Class[0]).method;

            Class<?> headerClass = Class.forName("org.eclipse.jetty.http.HttpFields");
            getHeaderValueMethodTmp = ReflectionHelper.findMethod(headerClass, "get", new Class[]{String.class}).method;
        }
        catch (Throwable t)
        {
            ProbeHandler.handleThrowable(t);
        }

        getMethodMethod = methodMethodTmp;
        getHeadersMethod = getHeadersMethodTmp;
        getHttpUriMethod = getHttpUriMethodTmp;
        getQueryMethod = getQueryMethodTmp;
        getPathMethod = getPathMethodTmp;
        getHeaderValueMethod = getHeaderValueMethodTmp;
    }
}
