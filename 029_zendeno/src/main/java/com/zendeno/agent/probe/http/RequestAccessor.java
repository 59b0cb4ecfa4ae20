package com.zendeno.agent.probe.http;

import java.net.URI;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Reflective access to the request configuration of a reactive HTTP client, implemented inside the
 * client's class loader: the URI and method of a request, its status code, and the response,
 * error and disconnect handlers the probe hooks into.
 */
public interface RequestAccessor {

    Object getConfiguration(Object operations);

    boolean hasDeferredConfig(Object config);

    URI getUri(Object config);

    String getUriString(Object config);

    String getBaseUrl(Object config);

    String getMethod(Object request);

    BiConsumer getResponseHandler(Object config);

    void setResponseHandler(Object config, BiConsumer handler);

    BiConsumer getResponseErrorHandler(Object config);

    void setResponseErrorHandler(Object config, BiConsumer handler);

    BiConsumer getRequestErrorHandler(Object config);

    void setRequestErrorHandler(Object config, BiConsumer handler);

    BiConsumer getRequestHandler(Object config);

    void setRequestHandler(Object config, BiConsumer handler);

    Consumer getDisconnectHandler(Object config);

    void setDisconnectHandler(Object config, Consumer handler);

    int getStatusCode(Object response);

    void addHeader(Object config, String name, String value);

    String getResourceUrlPath(Object infos);
}
