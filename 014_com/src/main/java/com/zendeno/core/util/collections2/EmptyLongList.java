/*
 * A list of longs that never has any elements: element reads throw IndexOutOfBoundsException, set
 * throws UnsupportedOperationException, and its list iterator finds nothing in either direction.
 */
package com.zendeno.core.util.collections2;

import com.zendeno.core.util.collections2.lists.LongList;
import com.zendeno.core.util.collections2.lists.LongListIterator;

/**
 * An empty LongList.
 */
final class EmptyLongList extends LongList {
   /**
    * The same zero-length array is returned by every toLongArray call, so no new array is
    * allocated each time.
    */
   private long[] elements = new long[0];

   public long get(int index) {
      throw new IndexOutOfBoundsException();
   }

   public long set(int index, long e) {
      throw new UnsupportedOperationException();
   }

   public int size() {
      return 0;
   }

   public long[] toLongArray() {
      return elements;
   }

   public LongListIterator listIterator(int index) {
      // For an empty list, no start position above 0 is valid, so any index greater than 0 throws.
      if (index > 0) {
         throw new IndexOutOfBoundsException();
      }

      return new LongListIterator() {
         public void add(long e) {
            throw new UnsupportedOperationException();
         }

         public boolean hasNext() {
            return false;
         }

         public boolean hasPrevious() {
            return false;
         }

         public long next() {
            throw new IndexOutOfBoundsException();
         }

         // The cursor always sits before position 0, so nextIndex is 0 and previousIndex is -1.
         public int nextIndex() {
            return 0;
         }

         public long previous() {
            throw new IndexOutOfBoundsException();
         }

         public int previousIndex() {
            return -1;
         }

         public void remove() {
            throw new UnsupportedOperationException();
         }

         public void set(long o) {
            throw new UnsupportedOperationException();
         }
      };
   }
}
