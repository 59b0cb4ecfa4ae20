/*
 * Lets header and method lookups on an HTTP/1 request object go through an Http1Accessor, and init
 * must run before either lookup. If init gets a null header holder, it stores a private marker
 * instead. The first getHeader then fetches the header object from the accessor and keeps it. If
 * that fetch returns null, the null is kept too, so later lookups return null without asking
 * again.
 */
package com.zendeno.agent.probe.delegate;

class Http1RequestInfo extends AbstractHttpRequest {
    private static final Object unsetMarker = new Object();

    private Http1Accessor accessor;
    private Object headerHolder;

    public void init(
            Http1Accessor accessor,
            Object requestObject,
            Object headerHolder,
            String requestPath
    ) {
        setRequest(requestObject, requestPath);
        this.accessor = accessor;
        if (headerHolder == null) {
            this.headerHolder = unsetMarker;
        } else {
            this.headerHolder = headerHolder;
        }
    }

    public String getHeader(String name) {
        // the header object is fetched lazily on first access
        if (headerHolder == unsetMarker) {
            headerHolder = accessor.getHeaderObject(requestObject);
        }
        if (headerHolder == null) {
            return null;
        }
        argsHolder[0] = name;
        return accessor.getHeader(headerHolder, argsHolder);
    }

    @Override
    public String getMethod() {
        // When pathInfo is set, it is returned as the method and the accessor is not asked.
        if (pathInfo == null)
            return accessor.getMethod(requestObject);
        return pathInfo;
    }
}
