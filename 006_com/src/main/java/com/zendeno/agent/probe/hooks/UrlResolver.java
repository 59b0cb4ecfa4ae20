/*
 * Maps a request URI and query string to the recorded URL, updating request state.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.api.agent.probe.InterceptorContext;

public abstract interface UrlResolver 
{
    public abstract String resolveUrl(InterceptorContext interceptorcontext, String url, String queryString, RequestState state);
}
