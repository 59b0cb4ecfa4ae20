package com.zendeno.core.util.collection.primitive;

import java.util.function.LongConsumer;

/**
 * A growing sequence of sample values of a time series, read by index.
 */
public interface SampleCounter {
    int size();

    long get(int index);

    void add(long value);

    default boolean isEmpty() {
        return size() == 0;
    }

    default void forEach(LongConsumer consumer) {
        for (int i = 0, n = size(); i < n; i++) {
            consumer.accept(get(i));
        }
    }
}
