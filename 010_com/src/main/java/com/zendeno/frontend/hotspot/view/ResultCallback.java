/*
 * Adapts a sample consumer that may throw IOException into both that interface and a plain
 * Consumer, with an abstract onComplete for when results are finished. accept and process both
 * forward to the wrapped consumer.
 */
package com.zendeno.frontend.hotspot.view;

import com.zendeno.agent.probe.data.ProbeSample;
import com.zendeno.core.data.IoConsumer;

import java.io.IOException;
import java.util.function.Consumer;

public abstract class ResultCallback implements IoConsumer<ProbeSample>, Consumer<ProbeSample> {
    /**
     * Shared instance whose wrapped consumer ignores every sample and whose onComplete does
     * nothing.
     */
    public static final ResultCallback EMPTY = new ResultCallback(sample -> {}) {
        @Override
        public void onComplete() {
        }

        @Override
        public void accept(ProbeSample o) {
            super.process(o);
        }
    };

    private final IoConsumer<ProbeSample> callback;

    public ResultCallback(IoConsumer<ProbeSample> callback) {
        this.callback = callback;
    }

    public void process(ProbeSample sample) {
        try {
            callback.accept(sample);
        } catch (IOException e) {
            // IOException is rethrown wrapped as an unchecked exception so accept can keep the
            // plain Consumer signature.
            throw new RuntimeException(e);
        }
    }

    public abstract void onComplete();

    @Override
    public void accept(ProbeSample o) {
        process(o);
    }
}
