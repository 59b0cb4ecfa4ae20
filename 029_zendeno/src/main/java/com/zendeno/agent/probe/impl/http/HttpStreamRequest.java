/*
 * Reads headers and the method name straight from the bound HttpRequestSource, with no separate
 * context step.
 */
package com.zendeno.agent.probe.impl.http;

class HttpStreamRequest extends BaseHttpRequest {
    private HttpRequestSource source;

    public void bind(HttpRequestSource source, Object method, String methodName) {
        init(method, methodName);
        this.source = source;
    }

    @Override
    public String getHeader(String header) {
        // The header name travels in slot 0 of the reused argument array, and a null value is
        // returned as null.
        lookupArgs[0] = header;
        CharSequence value = source.getHeaderValue(request, lookupArgs);
        if (value == null) return null;
        return value.toString();
    }

    @Override
    public String getMethod() {
        if (method == null) {
            return source.getMethodName(request);
        } else {
            return method;
        }
    }
}
