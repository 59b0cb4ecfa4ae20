package com.zendeno.core.collections.api.indexed;

import com.zendeno.core.util.collections2.LongIterator;
import com.zendeno.core.util.primitive.sets.LongHashSet;

import java.util.Arrays;

/**
 * In-memory indexed set of full 64 bit longs, in insertion order. Removing an element moves the
 * last one into its place.
 */
public class WideIndexedLongSet extends AbstractIndexedLongSet {

   private final LongHashSet members = new LongHashSet();
   private long[] values = new long[16];
   private int size;

   public boolean add(long value) {
      if (!members.add(value)) {
         return false;
      }
      if (size == values.length) {
         values = Arrays.copyOf(values, size * 2);
      }
      values[size++] = value;
      return true;
   }

   public boolean contains(long value) {
      return members.contains(value);
   }

   public long getAt(int index) {
      checkIndex(index);
      return values[index];
   }

   public long setAt(int index, long element) {
      checkIndex(index);
      long old = values[index];
      members.remove(old);
      members.add(element);
      values[index] = element;
      return old;
   }

   public int size() {
      return size;
   }

   public void clear() {
      members.clear();
      size = 0;
   }

   public LongIterator iterator() {
      return new LongIterator() {
         private int next;
         private int last = -1;

         public boolean hasNext() {
            return next < size;
         }

         public long next() {
            if (next >= size) {
               throw new IndexOutOfBoundsException("no element left");
            }
            last = next++;
            return values[last];
         }

         public void remove() {
            if (last < 0) {
               throw new IllegalStateException();
            }
            members.remove(values[last]);
            values[last] = values[--size];
            next = last;
            last = -1;
         }
      };
   }

   private void checkIndex(int index) {
      if (index < 0 || index >= size) {
         throw new IndexOutOfBoundsException("index " + index + ", size " + size);
      }
   }
}
