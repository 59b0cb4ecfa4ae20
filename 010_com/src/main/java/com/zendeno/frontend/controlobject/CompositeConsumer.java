/*
 * Fans one value out to a fixed array of consumers, in array order. Null entries are skipped, and
 * an exception from one consumer stops the later ones.
 */
package com.zendeno.frontend.controlobject;

import com.zendeno.core.heap2.IoConsumer;

import java.io.IOException;
import java.util.function.Consumer;

public class CompositeConsumer<T> implements IoConsumer<T> {
    private final Consumer<T>[] consumers;

    @SafeVarargs
    public CompositeConsumer(Consumer<T>... consumers) {
        this.consumers = consumers;
    }

    @Override
    public void accept(T t) throws IOException {
        for (Consumer<T> consumer : consumers) {
            if (consumer != null) {
                consumer.accept(t);
            }
        }
    }
}
