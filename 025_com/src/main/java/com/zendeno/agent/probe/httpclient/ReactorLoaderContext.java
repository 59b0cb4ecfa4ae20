package com.zendeno.agent.probe.httpclient;

import java.net.URI;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Access to the Reactor Netty HTTP client configuration, implemented in the loader that sees
 * Reactor Netty: the request target and method, the callbacks the probe chains itself into and the
 * headers it adds.
 */
public interface ReactorLoaderContext {

    Object getConfiguration(Object httpClientConnect);

    boolean isDeferredConf(Object httpClientConfig);

    URI getUri(Object httpClientConfig);

    String getUriStr(Object httpClientConfig);

    String getBaseUrl(Object httpClientConfig);

    String getMethod(Object httpClientConfig);

    BiConsumer getDoOnResponse(Object httpClientConfig);

    void setDoOnResponse(Object httpClientConfig, BiConsumer biConsumer);

    BiConsumer getDoOnResponseError(Object httpClientConfig);

    void setDoOnResponseError(Object httpClientConfig, BiConsumer biConsumer);

    BiConsumer getDoOnRequestError(Object httpClientConfig);

    void setDoOnRequestError(Object httpClientConfig, BiConsumer biConsumer);

    BiConsumer getDoOnRequest(Object httpClientConfig);

    void setDoOnRequest(Object httpClientConfig, BiConsumer biConsumer);

    Consumer getDoOnDisconnected(Object httpClientConfig);

    void setDoOnDisconnected(Object httpClientConfig, Consumer consumer);

    int getStatusCode(Object response);

    void setHeader(Object httpClientConfig, String headerKey, String headerValue);

    String getClientInfosResourceUrl(Object obj);
}
