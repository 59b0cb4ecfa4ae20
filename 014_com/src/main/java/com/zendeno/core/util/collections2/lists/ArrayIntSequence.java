package com.zendeno.core.util.collections2.lists;

import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.collections2.IntSetBase;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * A growable list of ints backed by an array.
 */
public class ArrayIntSequence extends IntSetBase implements NodeAnnotation {
   private static final int DEFAULT_CAPACITY = 10;
   private static final float DEFAULT_GROWTH_FACTOR = 1.5f;

   private int[] elements;
   private int size;
   private final float growthFactor;

   public ArrayIntSequence() {
      this(DEFAULT_CAPACITY, DEFAULT_GROWTH_FACTOR);
   }

   /**
    * Wraps the given array; the list holds all its elements and grows into a copy when added to.
    */
   public ArrayIntSequence(int[] elements) {
      this.elements = elements;
      this.size = elements.length;
      this.growthFactor = DEFAULT_GROWTH_FACTOR;
   }

   public ArrayIntSequence(int capacity, float growthFactor) {
      this.elements = new int[Math.max(capacity, 1)];
      this.growthFactor = growthFactor;
   }

   public int get(int index) {
      checkIndex(index);
      return elements[index];
   }

   public int removeAt(int index) {
      checkIndex(index);
      int old = elements[index];
      System.arraycopy(elements, index + 1, elements, index, size - index - 1);
      size--;
      return old;
   }

   public boolean add(int e) {
      if (size == elements.length) {
         elements = Arrays.copyOf(elements, Math.max(size + 1, (int)(elements.length * growthFactor)));
      }
      elements[size++] = e;
      return true;
   }

   public int size() {
      return size;
   }

   public void clear() {
      size = 0;
   }

   public int[] toIntArray() {
      return Arrays.copyOf(elements, size);
   }

   public void trim() {
      if (elements.length > size) {
         elements = Arrays.copyOf(elements, size);
      }
   }

   public IntIterator iterator() {
      return new IntIterator() {
         private int next;
         private int last = -1;

         public boolean hasNext() {
            return next < size;
         }

         public int next() {
            if (next >= size) {
               throw new NoSuchElementException();
            }
            last = next++;
            return elements[last];
         }

         public void remove() {
            if (last < 0) {
               throw new IllegalStateException();
            }
            removeAt(last);
            next = last;
            last = -1;
         }
      };
   }

   private void checkIndex(int index) {
      if (index < 0 || index >= size) {
         throw new IndexOutOfBoundsException(String.valueOf(index));
      }
   }
}
