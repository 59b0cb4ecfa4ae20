/*
 * Declares untyped accessors over HTTP client objects, each taking its target as Object. They read
 * the connection, channel, context, status code, entity, method, URI, host, raw and unwrapped
 * request, response and future, and one method writes a header.
 */
package com.zendeno.agent.probe.http;

public abstract interface HttpFieldAccessor
{
    public static final String responseConsumerClass = "com/zendeno/agent/callee/ApacheHttpAsyncResponseConsumer";

    public abstract Object readConnection(Object target);

    public abstract Object readChannel(Object target);

    public abstract Object readContext(Object target);

    public abstract int readStatusCode(Object target);

    public abstract Object readEntity(Object target);

    public abstract String readMethod(Object target);

    /**
     * This is the only method here that changes its target.
     */
    public abstract void writeHeader(Object request, String name, String value);

    public abstract String readUri(Object target);

    public abstract Object readHost(Object target);

    /**
     * Unlike the other readers, this may throw the reflective exceptions, so callers must handle
     * them.
     */
    public abstract Object readRaw(Object target)
            throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException;

    public abstract Object unwrapRequest(Object target);

    public abstract Object readResponse(Object target);

    public abstract Object readFuture(Object target);
}
