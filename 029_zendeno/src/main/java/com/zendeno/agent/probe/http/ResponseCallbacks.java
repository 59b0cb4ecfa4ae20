package com.zendeno.agent.probe.http;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * The Reactor Netty client callbacks installed for one recorded request. Each one hands its event
 * to the ReactorNettyConnectProbe and then calls the handler the request configuration held before,
 * so handlers of the application keep running.
 */
class ResponseCallbacks {
    private final ReactorNettyConnectProbe probe;
    private final HttpRequestProbe.RequestPayload payload;
    private final boolean useConnectionMap;
    private final boolean deferred;
    private final RequestAccessor accessor;
    private final BiConsumer previousResponseHandler;
    private final BiConsumer previousResponseErrorHandler;
    private final BiConsumer previousRequestErrorHandler;
    private final BiConsumer previousRequestHandler;
    private final Consumer previousDisconnectHandler;
    /** A response was seen but its event is recorded when the connection is released. */
    private volatile boolean pending;
    /** The event was recorded or the failure reported; later callbacks record nothing. */
    private volatile boolean finished;

    ResponseCallbacks(ReactorNettyConnectProbe probe, HttpRequestProbe.RequestPayload payload, boolean useConnectionMap, boolean deferred, RequestAccessor accessor, Object request) {
        this.probe = probe;
        this.payload = payload;
        this.useConnectionMap = useConnectionMap;
        this.deferred = deferred;
        this.accessor = accessor;
        this.previousResponseHandler = accessor.getResponseHandler(request);
        this.previousResponseErrorHandler = accessor.getResponseErrorHandler(request);
        this.previousRequestErrorHandler = accessor.getRequestErrorHandler(request);
        this.previousRequestHandler = accessor.getRequestHandler(request);
        this.previousDisconnectHandler = accessor.getDisconnectHandler(request);
    }

    /**
     * With the connection map the response only stores the status code and the event is recorded
     * when the connection is released; otherwise the response records it.
     */
    BiConsumer responseHandler() {
        return (response, connection) -> {
            if (deferred) {
                probe.onCompleted(accessor, payload, response);
            }
            if (!finished) {
                if (probe.onReceive(accessor, payload, response, !useConnectionMap)) {
                    finished = true;
                } else {
                    pending = true;
                }
            }
            if (previousResponseHandler != null) {
                previousResponseHandler.accept(response, connection);
            }
        };
    }

    BiConsumer errorHandler() {
        return (response, error) -> {
            fail(response, (Throwable) error);
            if (previousResponseErrorHandler != null) {
                previousResponseErrorHandler.accept(response, error);
            }
        };
    }

    BiConsumer requestErrorHandler() {
        return (request, error) -> {
            fail(request, (Throwable) error);
            if (previousRequestErrorHandler != null) {
                previousRequestErrorHandler.accept(request, error);
            }
        };
    }

    Consumer connectionHandler() {
        return connection -> {
            if (pending && !finished) {
                finished = true;
                probe.onFinish(payload);
            }
            if (previousDisconnectHandler != null) {
                previousDisconnectHandler.accept(connection);
            }
        };
    }

    /**
     * The URL of a deferred request is known once the request is sent, so the payload is named
     * there.
     */
    BiConsumer deferredHandler() {
        return (request, connection) -> {
            probe.onCompleted(accessor, payload, request);
            if (previousRequestHandler != null) {
                previousRequestHandler.accept(request, connection);
            }
        };
    }

    private void fail(Object infos, Throwable error) {
        if (deferred && infos != null) {
            probe.onCompleted(accessor, payload, infos);
        }
        if (!finished) {
            finished = true;
            probe.onError(payload, error);
        }
    }
}
