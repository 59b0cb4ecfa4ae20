/*
 * Extends the factory for sources that record requests, read body and content as character
 * sequences and move payloads through AsyncPayloadHolder objects; HttpStreamRequest reads headers
 * and method names through it.
 */
package com.zendeno.agent.probe.impl.http;

import com.zendeno.agent.probe.async.AsyncPayloadHolder;

public interface HttpRequestSource extends HttpRequestFactory {
    void recordRequest(Object runner, Object request, Object statusCode, boolean secure);

    Object findAttribute(Object runner, Object request);

    Object getPayload(AsyncPayloadHolder holder, int correlationId);

    void setPayload(Object request, AsyncPayloadHolder holder);

    AsyncPayloadHolder getHolder(Object result);

    void record(AsyncPayloadHolder holder, Object statusCode, Object result);

    Object lookup(AsyncPayloadHolder holder, Object bindAdapter);

    CharSequence getContent(Object request);

    CharSequence getBody(Object request);

    String getMethodName(Object request);
}
