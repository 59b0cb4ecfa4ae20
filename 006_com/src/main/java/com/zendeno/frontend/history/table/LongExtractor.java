/*
 * Converts an arbitrary object into a primitive long value.
 */
package com.zendeno.frontend.history.table;

public interface LongExtractor {
    public abstract long toLong(Object value);
}
