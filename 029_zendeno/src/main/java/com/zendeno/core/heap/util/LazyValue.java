package com.zendeno.core.heap.util;

/**
 * A value that is only made when it is asked for.
 */
@FunctionalInterface
public interface LazyValue<T> {

    T get();
}
