package com.zendeno.agent.probe.apache5.http;

import com.zendeno.agent.util.Callback;

import java.net.URI;

/**
 * Abstraction layer between the HTTP body handling using instrumented classes and 
 * the respective helper class loaded from a Jar file
 *
 * @param <T> the type of the request payload
 */
public interface HttpBridge<T> {

    /**
     * Wrap the body
     *
     * @param o the original body
     * @param completionListener the body handling completion listener
     * @param context the request payload
     * @param isRequest true if the payload is for a request
     *
     * @return a wrapped body or the original body if no wrapping is required
     */
    public Object wrapBody(Object o, Callback<T> completionListener, T context, boolean isRequest);
    /**
     * getStatusCode, getUri and getPath read response or request data through the helper; the
     * no-op bridge returns 0, null and "".
     */
    public int getStatusCode(Object o);
    public URI getUri(Object o);
    public String getPath(Object o);
}
