/*
 * Forwards an HTTP response body subscriber's signals unchanged to a delegate and reports the
 * outcome, with a fixed payload, to a completion listener.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.context.ErrorLogger;
import com.zendeno.agent.util.CompletionListener;

import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Flow;

public class ZendeNoBodySubscriber<T, P> implements HttpResponse.BodySubscriber<T> {

    private final HttpResponse.BodySubscriber<T> delegate;
    private final CompletionListener<P> resultHandler;
    private final P payload;
    private final int statusCode;

    public ZendeNoBodySubscriber(HttpResponse.BodySubscriber<T> delegate, CompletionListener<P> resultHandler, P payload, int statusCode) {
        this.delegate = delegate;
        this.resultHandler = resultHandler;
        this.payload = payload;
        this.statusCode = statusCode;
    }

    public CompletionStage<T> getBody() {
        return delegate.getBody();
    }

    public void onSubscribe(Flow.Subscription subscription) {
        delegate.onSubscribe(subscription);
    }

    public void onNext(List<ByteBuffer> list) {
        delegate.onNext(list);
    }

    /**
     * The listener hears of the failure first. Any exception it throws is logged and swallowed, so
     * the delegate still receives onError.
     */
    public void onError(Throwable throwable) {
        try {
            resultHandler.failed(payload, throwable);
        }
        catch (Throwable e) {
            ErrorLogger.log(e);
        }
        delegate.onError(throwable);
    }

    /**
     * Reports success with the status code captured at construction, not read from the body.
     * Listener errors are logged, so delegate.onComplete is still reached.
     */
    public void onComplete() {
        try {
            resultHandler.completed(payload, statusCode);
        }
        catch (Throwable e) {
            ErrorLogger.log(e);
        }

        delegate.onComplete();
    }
}
