package com.zendeno.agent.probe.http;

import com.zendeno.agent.probe.CallSite;

/**
 * Access to the call and response objects of an HTTP client library whose classes the agent
 * cannot link against; an implementation is loaded in the library's class loader.
 */
public interface ResultAccessor {
    void installListener(Object call, HttpRequestProbe.RequestPayload payload, String url) throws IllegalAccessException,
            NoSuchFieldException, NoSuchMethodException;

    Object wrapListener(Object listener, HttpRequestProbe.RequestPayload payload, String url);

    Object getUrl(Object call);

    Object getMethod(Object call);

    Object getStatusCode(Object response);

    Object addHeader(Object call, String key, CallSite callSite);

    Object createHeader(String key, CallSite callSite);
}
