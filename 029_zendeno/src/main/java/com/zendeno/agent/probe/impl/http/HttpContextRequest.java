/*
 * Reads headers and the method name of an instrumented request through a bound HttpRequestContext,
 * resolving the header context only when a header is first asked for.
 */
package com.zendeno.agent.probe.impl.http;

class HttpContextRequest extends BaseHttpRequest {
    // marks a context that has not been resolved yet
    private static final Object UNSET = new Object();

    private HttpRequestContext requestContext;
    private Object contextValue;

    public void bind(HttpRequestContext requestContext, Object methodProxy, Object context, String eventName) {
        init(methodProxy, eventName);
        this.requestContext = requestContext;
        if (context == null) {
            contextValue = UNSET;
        } else {
            contextValue = context;
        }
    }

    @Override
    public String getHeader(String name) {
        // UNSET makes the first getHeader after bind call resolveContext once; a null result is
        // kept, so later calls return null without resolving again.
        if (contextValue == UNSET) {
            contextValue = requestContext.resolveContext(request);
        }
        if (contextValue == null) return null;

        lookupArgs[0] = name;
        return requestContext.getHeaderValue(contextValue, lookupArgs);
    }

    @Override
    public String getMethod() {
        if (method == null) {
            return requestContext.getMethodName(request);
        } else {
            return method;
        }
    }
}
