package com.zendeno.core.util.collections2.lists;

import com.zendeno.core.util.collections2.AbstractLongCollection;
import com.zendeno.core.util.collections2.LongIterator;
import com.zendeno.core.util.collections2.support.CollectionChecks;

import java.util.NoSuchElementException;

/**
 * Abstract list of longs based on {@link #get(int)} and {@link #size()}. Subclasses that can change
 * override {@link #set(int, long)} and {@link #add(long)}.
 */
public abstract class LongList extends AbstractLongCollection implements Collector {
   protected LongList() {}

   public abstract long get(int index);

   public abstract int size();

   public long set(int index, long e) {
      CollectionChecks.unsupported("set");
      return 0;
   }

   /**
    * Removes the element at index and returns it; lists that cannot shrink do not support it.
    */
   public long removeAt(int index) {
      CollectionChecks.unsupported("removeAt");
      return 0;
   }

   public LongIterator iterator() {
      return listIterator(0);
   }

   /**
    * The iterator reads through get, writes through set and removes through removeAt; add is not
    * supported.
    */
   public LongListIterator listIterator(final int index) {
      if (index < 0 || index > size()) {
         throw new IndexOutOfBoundsException(String.valueOf(index));
      }
      return new LongListIterator() {
         private int next = index;
         private int last = -1;

         public boolean hasNext() {
            return next < size();
         }

         public long next() {
            if (next >= size()) {
               throw new NoSuchElementException();
            }
            last = next++;
            return get(last);
         }

         public boolean hasPrevious() {
            return next > 0;
         }

         public long previous() {
            if (next <= 0) {
               throw new NoSuchElementException();
            }
            last = --next;
            return get(last);
         }

         public int nextIndex() {
            return next;
         }

         public int previousIndex() {
            return next - 1;
         }

         public void set(long e) {
            if (last < 0) {
               throw new IllegalStateException();
            }
            LongList.this.set(last, e);
         }

         public void add(long e) {
            CollectionChecks.unsupported("add");
         }

         public void remove() {
            if (last < 0) {
               throw new IllegalStateException();
            }
            removeAt(last);
            // the elements after the removed one moved down by one
            next = last;
            last = -1;
         }
      };
   }
}
