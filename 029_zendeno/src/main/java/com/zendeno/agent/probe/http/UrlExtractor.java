package com.zendeno.agent.probe.http;

import com.zendeno.agent.util.Callback;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpResponse;

/**
 * Reads the URI and method of a java.net.http request and wraps its response body handler, for
 * the requests the HTTP client probe traces. The request is read reflectively, so an object of
 * another type gives null.
 */
class UrlExtractor {
    private UrlExtractor() {
    }

    static URI getUri(Object request) {
        Object uri = invoke(request, "uri");
        return uri instanceof URI ? (URI) uri : null;
    }

    static String getMethod(Object request) {
        Object method = invoke(request, "method");
        return method instanceof String ? (String) method : null;
    }

    private static Object invoke(Object target, String methodName) {
        if (target == null) {
            return null;
        }
        try {
            Method method = target.getClass().getMethod(methodName);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Wraps a response body handler so the listener gets the status code once the response
     * arrives. Errors reach the listener through the request's completion stage instead. These
     * requests have no connection object, so the connection map setting does not change this.
     */
    static Object wrapHandler(Object handler, final Callback<HttpRequestProbe.RequestPayload> listener,
                              final HttpRequestProbe.RequestPayload payload, boolean usesConnectionMap) {
        if (!(handler instanceof HttpResponse.BodyHandler)) {
            return handler;
        }
        final HttpResponse.BodyHandler<?> bodyHandler = (HttpResponse.BodyHandler<?>) handler;
        return new HttpResponse.BodyHandler<Object>() {
            @SuppressWarnings("unchecked")
            public HttpResponse.BodySubscriber<Object> apply(HttpResponse.ResponseInfo responseInfo) {
                listener.onResult(payload, responseInfo.statusCode());
                return (HttpResponse.BodySubscriber<Object>) bodyHandler.apply(responseInfo);
            }
        };
    }
}
