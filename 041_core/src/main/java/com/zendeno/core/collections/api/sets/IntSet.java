package com.zendeno.core.collections.api.sets;

import com.zendeno.core.util.collections2.IntIterator;

/**
 * A set of primitive int values.
 */
public interface IntSet {

   boolean add(int value);

   boolean remove(int value);

   boolean contains(int value);

   int size();

   void clear();

   IntIterator iterator();

   /**
    * Lets the set release memory it does not need for its current elements.
    */
   void compact();
}
