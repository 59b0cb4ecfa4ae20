/*
 * Declares how the Apache HttpClient 5 probe reaches into client objects, all of them passed as
 * plain Object. It covers unwrapping exchanges, producers and request holders, reading a request's
 * URI and a response's status code, and resolving a name through the context. It also wraps
 * requests, async handlers and producers into AsyncPayloadHolder objects, which the probe uses to
 * carry state across threads.
 */
package com.zendeno.agent.probe.http;

import com.zendeno.agent.probe.async.AsyncPayloadHolder;

public interface ApacheHookAccessor
{
    /**
     * These are slash-separated internal class names. ApacheHttpClientProbe hooks their
     * sendRequest, produceRequest, consumeResponse, failed and releaseResources methods.
     */
    public static final String responseConsumerClassName = "com/jprofiler/agent/callee/Apache5HttpAsyncResponseConsumer";
    public static final String requestProducerClassName = "com/jprofiler/agent/callee/Apache5HttpAsyncRequestProducer";
    public static final String requestChannelClassName = "com/jprofiler/agent/callee/Apache5RequestChannel";
    public static final String exchangeClassName = "com/jprofiler/agent/callee/Apache5Exchange";

    public Object unwrapProducer(Object target);

    public Object unwrapExchange(Object target);

    public AsyncPayloadHolder unwrapRequestHolder(Object target)
            throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException;

    public SpanNameResolver getContext();

    public String readUriString(Object target);

    public int readStatusValue(Object target);

    public AsyncPayloadHolder wrapRequest(Object target)
            throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException;

    public AsyncPayloadHolder wrapAsyncHandler(Object target)
            throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException;

    public AsyncPayloadHolder wrapProducer(Object target)
            throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException;
}
