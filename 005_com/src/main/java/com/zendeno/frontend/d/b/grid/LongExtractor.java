/*
 * Reduces a value of type T to a primitive long for callers that need one.
 */
package com.zendeno.frontend.d.b.grid;

public interface LongExtractor<T>
{
   public long extractLong(T value);
}
