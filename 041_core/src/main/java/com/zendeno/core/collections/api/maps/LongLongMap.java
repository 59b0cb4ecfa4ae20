package com.zendeno.core.collections.api.maps;

/**
 * A map from long keys to long values.
 */
public interface LongLongMap {

   /**
    * Returns the previous value of the key, 0 if there was none.
    */
   long put(long key, long value);

   int size();

   LongLongMapIterator iterator();
}
