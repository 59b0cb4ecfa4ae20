/*
 * Wraps an HTTP client body subscriber to report how the response ended to a callback, while
 * forwarding every signal to the delegate. The inherited AtomicBoolean is the report flag.
 * Whichever comes first among completion, cancellation through the wrapped subscription, or error
 * claims the flag. The callback therefore gets one onResult with the stored status code or one
 * onError, never both. Callback failures are logged so the delegate still receives its signal.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.recording.ProbeLog;
import com.zendeno.agent.util.Callback;

import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Flow;
import java.util.concurrent.atomic.AtomicBoolean;

public class ZendeNoBodySubscriber<T, P> extends AtomicBoolean implements HttpResponse.BodySubscriber<T> {
    protected final HttpResponse.BodySubscriber<T> delegate;
    private final Callback<P> resultHandler;
    private final P payload;
    private final int statusCode;

    public ZendeNoBodySubscriber(HttpResponse.BodySubscriber<T> delegate, Callback<P> resultHandler, P payload, int statusCode) {
        this.delegate = delegate;
        this.resultHandler = resultHandler;
        this.payload = payload;
        this.statusCode = statusCode;
    }

    @Override
    public CompletionStage<T> getBody() {
        return this.delegate.getBody();
    }

    @Override
    public void onSubscribe(Flow.Subscription subscription) {
        // The subscription is wrapped so that a cancel issued from the delegate's side also
        // triggers a result report.
        this.delegate.onSubscribe(new Subscription(subscription));
    }

    @Override
    public void onNext(List<ByteBuffer> list) {
        this.delegate.onNext(list);
    }

    @Override
    public void onError(Throwable error) {
        try {
            // If completion or cancellation already claimed the flag, the error is not reported,
            // but it is still forwarded below.
            if (compareAndSet(false, true)) {
                this.resultHandler.onError(this.payload, error);
            }
        } catch (Throwable t) {
            ProbeLog.logThrowable(t);
        }
        // Forwarded after reporting and outside the try, so the delegate sees the error even when
        // the callback was skipped or threw.
        this.delegate.onError(error);
    }

    @Override
    public void onComplete() {
        // Reported before forwarding completion, so the callback fires before the delegate
        // finishes its body stage.
        commit();
        this.delegate.onComplete();
    }

    // Reports the result only once, whether the body completes or is cancelled
    private void commit() {
        try {
            if (compareAndSet(false, true)) {
                this.resultHandler.onResult(this.payload, this.statusCode);
            }
        } catch (Throwable t) {
            ProbeLog.logThrowable(t);
        }
    }

    @Override
    public String toString() {
        return this.delegate.toString();
    }

    private class Subscription implements Flow.Subscription {
        private final Flow.Subscription delegate;

        public Subscription(Flow.Subscription delegate) {
            this.delegate = delegate;
        }

        @Override
        public void request(long n) {
            this.delegate.request(n);
        }

        @Override
        public void cancel() {
            // Reports before forwarding the cancel, so an abandoned body is still recorded as a
            // result with the stored status code rather than as an error.
            ZendeNoBodySubscriber.this.commit();
            this.delegate.cancel();
        }
    }
}
