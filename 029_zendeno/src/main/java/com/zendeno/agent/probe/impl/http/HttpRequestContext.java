/*
 * Extends the request factory with reads of basic facts, such as URI, method and status, from an
 * untyped request object.
 */
package com.zendeno.agent.probe.impl.http;

public interface HttpRequestContext extends HttpRequestFactory {
    String getRequestUri(Object request);

    String getMethodName(Object request);

    boolean isSecure(Object request);

    boolean hasBody(Object request);

    boolean isAsync(Object request);

    int getStatusCode(Object request);
}
