/*
 * Reads the URI, method, query string and headers from a request passed as a plain Object,
 * resolves naming scripts, and reports whether the request is jakarta-based and whether a servlet
 * API is present.
 */
package com.zendeno.agent.probe.servlet.request;

import com.zendeno.agent.probe.servlet.SplitResolution;
import com.zendeno.agent.scripts.RequestResolverScript;

public interface RequestAccessor {
    String getQueryString(Object request);

    String getHeaders(Object request, Object[] argNames);

    String getHeader(Object request, String argName);

    String getRequestUri(Object request);

    String getMethod(Object request);

    RequestResolverScript[] resolveScripts(String[] scriptNames, SplitResolution scriptMode);

    boolean isJakarta();

    boolean isServletAvailable();
}
