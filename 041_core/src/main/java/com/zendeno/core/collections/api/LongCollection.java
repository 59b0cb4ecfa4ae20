package com.zendeno.core.collections.api;

import com.zendeno.core.util.collections2.LongIterator;

/**
 * A collection of primitive long values.
 */
public interface LongCollection {

   boolean add(long value);

   boolean contains(long value);

   boolean remove(long value);

   void clear();

   int size();

   LongIterator iterator();
}
