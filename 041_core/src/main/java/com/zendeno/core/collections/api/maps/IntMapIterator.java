package com.zendeno.core.collections.api.maps;

/**
 * Walks the entries of a map with int keys: next moves to the following entry, key and value read
 * the current one and remove drops it.
 */
public interface IntMapIterator {

   boolean hasNext();

   void next();

   void remove();

   int key();

   Object value();
}
