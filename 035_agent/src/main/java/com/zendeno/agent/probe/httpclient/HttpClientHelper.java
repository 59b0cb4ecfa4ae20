package com.zendeno.agent.probe.httpclient;

import com.zendeno.agent.util.Callback;

import java.net.URI;

/**
 * Bridges to an http client whose classes are handled only as Object, so callers need no
 * compile-time dependency on it.
 */
public interface HttpClientHelper<T> {

    /**
     * Attach a result callback to a request.
     *
     * @param request        the request
     * @param resultCallback callback that receives the request payload
     * @return the request that should be used from this point
     */
    Object attach(Object request, Callback<T> resultCallback, T requestPayload, boolean visualize);

    /**
     * Get the response status code
     */
    int getStatus(Object callObject);

    /**
     * Gets the request URI
     */
    URI getUri(Object callObject);

    /**
     * Gets a label for the request.
     *
     * @param callObject the request
     * @return the label for the request
     */
    String getLabel(Object callObject);

}
