package com.zendeno.agent.probe.impl.http;

/**
 * Reusable view of one intercepted HTTP request. A view is bound to the request object and an
 * optional method name, then asked for the method and headers; subclasses read them from their
 * source.
 */
abstract class BaseHttpRequest {

    /**
     * The intercepted request object.
     */
    protected Object request;

    /**
     * The method name given at bind time, or null to read it from the request.
     */
    protected String method;

    /**
     * Argument array handed to the header lookup; slot 0 holds the header name.
     */
    protected final Object[] lookupArgs = new Object[1];

    protected void init(Object request, String method) {
        this.request = request;
        this.method = method;
    }

    public abstract String getHeader(String name);

    public abstract String getMethod();
}
