package com.zendeno.core.util.collections;

import com.zendeno.core.util.collections2.lists.LongList;

import java.util.Arrays;

/**
 * A growable list of long values stored as ints, for series whose values fit in 4 bytes.
 */
public class IntCollector extends LongList {
   private static final float DEFAULT_GROWTH_FACTOR = 1.5f;

   private int[] elements;
   private int size;
   private final float growthFactor;

   /**
    * Wraps the given array; the list holds all its elements and grows into a copy when added to.
    */
   public IntCollector(int[] elements) {
      this.elements = elements;
      this.size = elements.length;
      this.growthFactor = DEFAULT_GROWTH_FACTOR;
   }

   public IntCollector(int capacity, float growthFactor) {
      this.elements = new int[Math.max(capacity, 1)];
      this.growthFactor = growthFactor;
   }

   public long get(int index) {
      checkIndex(index);
      return elements[index];
   }

   public long set(int index, long e) {
      checkIndex(index);
      long old = elements[index];
      elements[index] = (int) e;
      return old;
   }

   /**
    * The value is narrowed to an int.
    */
   public boolean add(long e) {
      if (size == elements.length) {
         elements = Arrays.copyOf(elements, Math.max(size + 1, (int)(elements.length * growthFactor)));
      }
      elements[size++] = (int) e;
      return true;
   }

   public int size() {
      return size;
   }

   public void clear() {
      size = 0;
   }

   public long[] toLongArray() {
      long[] result = new long[size];
      for (int i = 0; i < size; i++) {
         result[i] = elements[i];
      }
      return result;
   }

   public void trim() {
      if (elements.length > size) {
         elements = Arrays.copyOf(elements, size);
      }
   }

   private void checkIndex(int index) {
      if (index < 0 || index >= size) {
         throw new IndexOutOfBoundsException(String.valueOf(index));
      }
   }
}
