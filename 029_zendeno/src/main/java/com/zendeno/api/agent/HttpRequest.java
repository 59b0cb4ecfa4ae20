package com.zendeno.api.agent;

/**
 * The HTTP request that request resolver scripts see, whatever server or client library handled it.
 */
public interface HttpRequest {

    /**
     * The path of the request, without the query string.
     */
    String getRequestURI();

    /**
     * The part after '?', or null when there is none.
     */
    String getQueryString();

    /**
     * The path together with its query string, as received.
     */
    String getRequestString();

    String getMethod();

    String getHeader(String headerName);

    /**
     * The library's own request object.
     */
    Object getRequestObject();
}
