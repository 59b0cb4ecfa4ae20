package com.zendeno.core.collections.api.maps;

/**
 * Walks the entries of a map with long keys: next moves to the following entry, key and value read
 * the current one and remove drops it.
 */
public interface LongMapIterator<T> {

   boolean hasNext();

   void next();

   void remove();

   long key();

   T value();
}
