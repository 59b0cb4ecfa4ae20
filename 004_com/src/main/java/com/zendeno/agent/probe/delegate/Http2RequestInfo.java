/*
 * Lets header and method lookups on an HTTP/2 request object go through the Http2Accessor set by
 * init. A header value comes back as a CharSequence and is turned into a String, and a missing
 * header gives null.
 */
package com.zendeno.agent.probe.delegate;

class Http2RequestInfo extends AbstractHttpRequest {
    private Http2Accessor accessor;

    public void init(
            Http2Accessor accessor,
            Object requestObject,
            String requestPath
    ) {
        setRequest(requestObject, requestPath);
        this.accessor = accessor;
    }

    public String getHeader(String name) {
        argsHolder[0] = name;
        CharSequence res = accessor.getHeader(requestObject, argsHolder);
        if (res == null)
            return null;
        return res.toString();
    }

    @Override
    public String getMethod() {
        // When pathInfo is set, it is returned in place of the method read from the request
        // object.
        if (pathInfo == null)
            return accessor.getMethod(requestObject);
        return pathInfo;
    }
}
