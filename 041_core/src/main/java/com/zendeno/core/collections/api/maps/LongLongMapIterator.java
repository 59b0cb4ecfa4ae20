package com.zendeno.core.collections.api.maps;

/**
 * Walks the entries of a long to long map: next moves to the following entry, key and value read
 * the current one.
 */
public interface LongLongMapIterator {

   boolean hasNext();

   void next();

   long key();

   long value();
}
