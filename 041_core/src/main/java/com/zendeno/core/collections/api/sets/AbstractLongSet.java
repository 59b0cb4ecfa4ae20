package com.zendeno.core.collections.api.sets;

import com.zendeno.core.collections.api.LongCollection;
import com.zendeno.core.util.collections2.LongIterator;

/**
 * Base of the long sets: the bulk operations are built on add and iterator.
 */
public abstract class AbstractLongSet implements LongSet {

   public boolean addAll(LongCollection values) {
      boolean changed = false;
      for (LongIterator i = values.iterator(); i.hasNext(); ) {
         changed |= add(i.next());
      }
      return changed;
   }

   public boolean isEmpty() {
      return size() == 0;
   }

   /**
    * Nothing to release by default.
    */
   public void compact() {
   }

   public String toString() {
      StringBuilder sb = new StringBuilder("[");
      for (LongIterator i = iterator(); i.hasNext(); ) {
         sb.append(i.next());
         if (i.hasNext()) {
            sb.append(", ");
         }
      }
      return sb.append(']').toString();
   }
}
