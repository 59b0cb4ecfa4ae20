package com.zendeno.core.collections.api.sets;

import com.zendeno.core.collections.api.LongCollection;

/**
 * A set of primitive long values.
 */
public interface LongSet extends LongCollection {

   /**
    * Adds every value of the collection; true if the set changed.
    */
   boolean addAll(LongCollection values);

   /**
    * Lets the set release memory it does not need for its current elements.
    */
   void compact();
}
