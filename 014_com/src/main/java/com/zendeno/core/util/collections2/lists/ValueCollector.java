package com.zendeno.core.util.collections2.lists;

import java.util.Arrays;

/**
 * A growable list of longs backed by an array.
 */
public class ValueCollector extends LongList {
   private static final float DEFAULT_GROWTH_FACTOR = 1.5f;

   private long[] elements;
   private int size;
   private final float growthFactor;

   /**
    * Wraps the given array; the list holds all its elements and grows into a copy when added to.
    */
   public ValueCollector(long[] elements) {
      this.elements = elements;
      this.size = elements.length;
      this.growthFactor = DEFAULT_GROWTH_FACTOR;
   }

   public ValueCollector(int capacity, float growthFactor) {
      this.elements = new long[Math.max(capacity, 1)];
      this.growthFactor = growthFactor;
   }

   public long get(int index) {
      checkIndex(index);
      return elements[index];
   }

   public long set(int index, long e) {
      checkIndex(index);
      long old = elements[index];
      elements[index] = e;
      return old;
   }

   public boolean add(long e) {
      if (size == elements.length) {
         elements = Arrays.copyOf(elements, Math.max(size + 1, (int)(elements.length * growthFactor)));
      }
      elements[size++] = e;
      return true;
   }

   public long removeAt(int index) {
      checkIndex(index);
      long old = elements[index];
      System.arraycopy(elements, index + 1, elements, index, size - index - 1);
      size--;
      return old;
   }

   public int size() {
      return size;
   }

   public void clear() {
      size = 0;
   }

   public long[] toLongArray() {
      return Arrays.copyOf(elements, size);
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
