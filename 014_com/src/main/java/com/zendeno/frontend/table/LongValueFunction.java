/*
 * A single-method function that maps a value of type T to a primitive long.
 */
package com.zendeno.frontend.table;

public interface LongValueFunction<T> {
    long toLong(T value);
}
