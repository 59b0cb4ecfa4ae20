package com.zendeno.core.collections.api.indexed;

import com.zendeno.core.collections.api.sets.LongSet;

/**
 * A long set whose elements can also be read and replaced by their position.
 */
public interface IndexedLongSet extends LongSet {

   long getAt(int index);

   long setAt(int index, long element);
}
