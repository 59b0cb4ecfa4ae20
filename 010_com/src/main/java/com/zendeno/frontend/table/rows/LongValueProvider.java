/*
 * Maps a row value of type T to a primitive long.
 */
package com.zendeno.frontend.table.rows;

public interface LongValueProvider<T> {

    public long toLong(T rowValue);
}
