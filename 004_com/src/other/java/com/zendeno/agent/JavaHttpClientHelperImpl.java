/*
 * Adapts java.net.http types to HttpBridge by casting opaque request and response objects to read
 * the status, the URI and the request method. It also wraps a response BodyHandler so that a
 * CompletionListener learns the status code. With a body, the wrapper puts a ZendeNoBodySubscriber
 * around the delegate's subscriber. Without one, the listener's onResponse is called as soon as
 * the response info arrives, before the delegate handler runs.
 */
package com.zendeno.agent;

import com.zendeno.agent.callee.ZendeNoBodySubscriber;
import com.zendeno.agent.probe.apache5.http.HttpBridge;
import com.zendeno.agent.util.CompletionListener;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public class JavaHttpClientHelperImpl<T> implements HttpBridge<T> {

    /**
     * hasBody picks the wrapper, and expander is stored as the payload that is handed back to the
     * listener.
     */
    private static <T, P> HttpResponse.BodyHandler<T> newProfilingBodyHandler(HttpResponse.BodyHandler<T> bodyHandler, CompletionListener<P> resultHandler, P expander, boolean hasBody) {
        if (hasBody) {
            return new BodyHandler<T, P>(bodyHandler, resultHandler, expander);
        }
        return new InitialTimeBodyHandler<T, P>(bodyHandler, resultHandler, expander);
    }

    @Override
    public Object wrapBody(Object bodyHandler, CompletionListener<T> resultHandler, T expander, boolean hasBody) {
        // Unchecked cast: a bodyHandler that is not an HttpResponse.BodyHandler throws
        // ClassCastException here.
        return newProfilingBodyHandler((HttpResponse.BodyHandler<T>)bodyHandler, resultHandler, expander, hasBody);
    }

    @Override
    public int getStatusCode(Object response) {
        return ((HttpResponse<?>)response).statusCode();
    }

    @Override
    public URI getUri(Object request) {
        return ((HttpRequest)request).uri();
    }

    @Override
    public String getPath(Object request) {
        // returns the HTTP method, e.g. GET or POST
        return ((HttpRequest)request).method();
    }

    static class BodyHandler<T, P> implements HttpResponse.BodyHandler<T> {

        private final HttpResponse.BodyHandler<T> bodyHandler;
        private final CompletionListener<P> resultHandler;
        private final P payload;

        public BodyHandler(HttpResponse.BodyHandler<T> bodyHandler, CompletionListener<P> resultHandler, P payload) {
            this.bodyHandler = bodyHandler;
            this.resultHandler = resultHandler;
            this.payload = payload;
        }

        @Override
        public HttpResponse.BodySubscriber<T> apply(HttpResponse.ResponseInfo responseInfo) {
            HttpResponse.BodySubscriber<T> subscriber = bodyHandler.apply(responseInfo);
            // A null subscriber from the delegate is returned as is, without wrapping.
            if (subscriber == null) {
                return null;
            }
            return new ZendeNoBodySubscriber<>(subscriber, resultHandler, payload, responseInfo.statusCode());
        }
    }

    static class InitialTimeBodyHandler<T, P> implements HttpResponse.BodyHandler<T> {

        private final HttpResponse.BodyHandler<T> bodyHandler;
        private final CompletionListener<P> resultHandler;
        private final P payload;

        public InitialTimeBodyHandler(HttpResponse.BodyHandler<T> bodyHandler, CompletionListener<P> resultHandler, P payload) {
            this.bodyHandler = bodyHandler;
            this.resultHandler = resultHandler;
            this.payload = payload;
        }

        @Override
        public HttpResponse.BodySubscriber<T> apply(HttpResponse.ResponseInfo responseInfo) {
            // Reports before delegating, so the listener has already been called even if the
            // delegate's apply throws.
            resultHandler.onResponse(payload, responseInfo.statusCode());
            return bodyHandler.apply(responseInfo);
        }
    }
}
