package com.zendeno.core.collections.api.indexed;

import com.zendeno.core.collections.api.sets.AbstractLongSet;
import com.zendeno.core.util.collections2.LongIterator;

/**
 * Base of the indexed sets: lookup, removal and clearing walk the iterator unless a subclass knows
 * better.
 */
public abstract class AbstractIndexedLongSet extends AbstractLongSet implements IndexedLongSet {

   public boolean contains(long value) {
      for (LongIterator i = iterator(); i.hasNext(); ) {
         if (i.next() == value) {
            return true;
         }
      }
      return false;
   }

   public boolean remove(long value) {
      for (LongIterator i = iterator(); i.hasNext(); ) {
         if (i.next() == value) {
            i.remove();
            return true;
         }
      }
      return false;
   }

   public void clear() {
      for (LongIterator i = iterator(); i.hasNext(); ) {
         i.next();
         i.remove();
      }
   }
}
