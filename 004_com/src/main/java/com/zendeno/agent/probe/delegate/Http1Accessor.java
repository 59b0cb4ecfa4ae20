/*
 * Reads HTTP/1 message data from untyped objects: path, method and status, and whether an object
 * is a request, a response or the last content part.
 */
package com.zendeno.agent.probe.delegate;

public interface Http1Accessor extends HttpAccessor {
    String getPath(Object requestObject);
    String getMethod(Object requestObject);
    boolean isRequest(Object requestObject);
    boolean isLastHttpContent(Object param);
    boolean isHttpResponse(Object requestObject);
    int getStatusCode(Object requestObject);
}
