/*
 * Holds the lookups that the HTTP/1 and HTTP/2 accessors share. It builds an HttpRequest through a
 * RequestFactory, gets a header container and reads one header from it, and gives an attribute
 * reference for HTTP/1. RequestFactory has one create method for each protocol's accessor type.
 */
package com.zendeno.agent.probe.delegate;

import com.zendeno.api.agent.HttpRequest;

import java.util.concurrent.atomic.AtomicReference;

public interface HttpAccessor {
    interface RequestFactory {
        HttpRequest createRequest(
            Http1Accessor accessor, 
            Object requestObject, 
            Object headerHolder, 
            String requestPath
        );

        HttpRequest createRequest(
                Http2Accessor accessor,
                Object requestObject,
                String requestPath
        );
    }

    HttpRequest getRequestObject(
            RequestFactory requestFactory,
            Object requestWrapper,
            Object requestObj,
            String requestPath);
    Object getHeaderObject(Object requestObject);
    /**
     * The header name is passed as the first element of an array rather than as a String.
     */
    String getHeader(Object headers, Object[] nameVec);
    
    AtomicReference getAttributeHttp1(Object requestObject);
}
