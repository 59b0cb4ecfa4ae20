/*
 * Wraps a java.net.http response body handler so that a callback receives a payload together with
 * the response status code, in one of two ways chosen at attach time. When body time is measured,
 * the handler's body subscriber is wrapped in ZendeNoBodySubscriber, which gets the callback,
 * payload and status code. Otherwise the callback fires as soon as the response info reaches
 * apply, before the body is read. The three getters cast untyped request and response objects to
 * the java.net.http types and read the status code, the URI and the HTTP method, which serves as
 * the label.
 */
package com.zendeno.agent;

import com.zendeno.agent.callee.ZendeNoBodySubscriber;
import com.zendeno.agent.probe.httpclient.HttpClientHelper;
import com.zendeno.agent.util.Callback;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public class JavaHttpClientHelperImpl<T> implements HttpClientHelper<T> {
    /**
     * With calcBodyTime true, the status is handed to the body subscriber wrapper. With false, it
     * is reported at apply time and the caller's own subscriber is returned unchanged.
     */
    private static <T, P> HttpResponse.BodyHandler<T> createBodyHandler(HttpResponse.BodyHandler<T> bodyHandler, Callback<P> resultHandler, P payload, boolean calcBodyTime) {
        if (calcBodyTime) {
            return new BodyHandler<T, P>(bodyHandler, resultHandler, payload);

        } else {
            return new InitialTimeBodyHandler<T, P>(bodyHandler, resultHandler, payload);
        }
    }

    public Object attach(Object bodyHandler, Callback<T> calleeInvocationHandler, T payload, boolean calcBodyTime) {
        // The cast is checked against the erased BodyHandler type, so any other object fails here
        // with a ClassCastException.
        return createBodyHandler((HttpResponse.BodyHandler<T>) bodyHandler, calleeInvocationHandler, payload, calcBodyTime);
    }

    @Override
    public int getStatus(Object response) {
        return ((java.net.http.HttpResponse) response).statusCode();
    }

    @Override
    public URI getUri(Object request) {
        return ((java.net.http.HttpRequest) request).uri();
    }

    @Override
    public String getLabel(Object request) {
        return ((java.net.http.HttpRequest) request).method();
    }
    
    static class BodyHandler<T, P> implements HttpResponse.BodyHandler<T> {
        private final HttpResponse.BodyHandler<T> bodyHandler;
        private final Callback<P> resultHandler;
        private final P payload;

        public BodyHandler(HttpResponse.BodyHandler<T> bodyHandler, Callback<P> resultHandler, P payload) {
            this.bodyHandler = bodyHandler;
            this.resultHandler = resultHandler;
            this.payload = payload;
        }

        @Override
        public HttpResponse.BodySubscriber<T> apply(HttpResponse.ResponseInfo responseInfo) {
            HttpResponse.BodySubscriber<T> wrapped = bodyHandler.apply(responseInfo);
            // A null subscriber from the delegate is returned as null rather than wrapped, so the
            // wrapper never holds a null delegate.
            if (wrapped == null) {
                return null;
            }
            return new ZendeNoBodySubscriber<T, P>(wrapped, resultHandler, payload, responseInfo.statusCode());
        }
    }
    
    static class InitialTimeBodyHandler<T, P> implements HttpResponse.BodyHandler<T> {
        private final HttpResponse.BodyHandler<T> bodyHandler;
        private final Callback<P> resultHandler;
        private final P payload;

        public InitialTimeBodyHandler(HttpResponse.BodyHandler<T> bodyHandler, Callback<P> resultHandler, P payload) {
            this.bodyHandler = bodyHandler;
            this.resultHandler = resultHandler;
            this.payload = payload;
        }

        @Override
        public HttpResponse.BodySubscriber<T> apply(HttpResponse.ResponseInfo responseInfo) {
            // The callback runs before the delegate is applied, so if it throws, the delegate's
            // subscriber is never created.
            resultHandler.onResult(payload, responseInfo.statusCode());
            return bodyHandler.apply(responseInfo);
        }
    }
}
