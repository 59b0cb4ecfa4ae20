package com.zendeno.core.collections.api.sets;

import com.zendeno.core.collections.api.hash.IntHashing;
import com.zendeno.core.util.collections2.IntIterator;

import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;

/**
 * Int set on an open addressing hash table with linear probing.
 * <p>
 * The table grows when the load factor is exceeded, but never beyond maxSize slots when a
 * positive maxSize is given; a table at that limit fills up to its last slot, after which adding
 * a new value throws IllegalStateException.
 */
public class IntHashSet implements IntSet {

   private static final byte FREE = 0;
   private static final byte USED = 1;
   private static final byte REMOVED = 2;

   private static final int DEFAULT_CAPACITY = 11;
   private static final double DEFAULT_LOAD_FACTOR = 0.75;

   private final IntHashing hashing;
   private final double loadFactor;
   private final int maxSize;

   private int[] keys;
   private byte[] states;
   private int size;
   private int removed;
   private int modCount;

   public IntHashSet() {
      this(IntHashing.DEFAULT, DEFAULT_CAPACITY, DEFAULT_LOAD_FACTOR, 0);
   }

   public IntHashSet(IntHashing hashing, int initialCapacity, double loadFactor, int maxSize) {
      if (loadFactor <= 0 || loadFactor > 1) {
         throw new IllegalArgumentException("load factor " + loadFactor);
      }
      this.hashing = hashing;
      this.loadFactor = loadFactor;
      this.maxSize = maxSize;
      int capacity = Math.max(initialCapacity, 2);
      if (maxSize > 0) {
         capacity = Math.min(capacity, maxSize);
      }
      keys = new int[capacity];
      states = new byte[capacity];
   }

   private int slot(int key) {
      return (hashing.hash(key) & 0x7fffffff) % keys.length;
   }

   /**
    * The slot holding the key, or -1.
    */
   private int find(int key) {
      int i = slot(key);
      for (int n = 0; n < keys.length; n++) {
         if (states[i] == FREE) {
            return -1;
         }
         if (states[i] == USED && keys[i] == key) {
            return i;
         }
         i = (i + 1) % keys.length;
      }
      return -1;
   }

   public boolean contains(int value) {
      return find(value) >= 0;
   }

   public boolean add(int value) {
      if (find(value) >= 0) {
         return false;
      }
      if (size + removed + 1 > keys.length * loadFactor) {
         int capacity = keys.length * 2 + 1;
         if (maxSize > 0) {
            capacity = Math.min(capacity, Math.max(maxSize, keys.length));
         }
         if (capacity > keys.length || removed > 0) {
            rehash(capacity);
         }
      }
      if (size == keys.length) {
         throw new IllegalStateException("int set is full at " + size + " elements");
      }
      int i = slot(value);
      while (states[i] == USED) {
         i = (i + 1) % keys.length;
      }
      if (states[i] == REMOVED) {
         removed--;
      }
      keys[i] = value;
      states[i] = USED;
      size++;
      modCount++;
      return true;
   }

   public boolean remove(int value) {
      int i = find(value);
      if (i < 0) {
         return false;
      }
      states[i] = REMOVED;
      size--;
      removed++;
      modCount++;
      return true;
   }

   public int size() {
      return size;
   }

   public void clear() {
      java.util.Arrays.fill(states, FREE);
      size = 0;
      removed = 0;
      modCount++;
   }

   /**
    * Shrinks the table to the smallest capacity that keeps the load factor.
    */
   public void compact() {
      rehash(Math.max((int) Math.ceil(size / loadFactor) + 1, 2));
   }

   private void rehash(int capacity) {
      int[] oldKeys = keys;
      byte[] oldStates = states;
      keys = new int[capacity];
      states = new byte[capacity];
      removed = 0;
      for (int i = 0; i < oldKeys.length; i++) {
         if (oldStates[i] == USED) {
            int j = slot(oldKeys[i]);
            while (states[j] == USED) {
               j = (j + 1) % keys.length;
            }
            keys[j] = oldKeys[i];
            states[j] = USED;
         }
      }
      modCount++;
   }

   public IntIterator iterator() {
      return new IntIterator() {
         private int next = advance(0);
         private int last = -1;
         private int expectedModCount = modCount;

         private int advance(int from) {
            while (from < keys.length && states[from] != USED) {
               from++;
            }
            return from;
         }

         public boolean hasNext() {
            return next < keys.length;
         }

         public int next() {
            if (expectedModCount != modCount) {
               throw new ConcurrentModificationException();
            }
            if (next >= keys.length) {
               throw new NoSuchElementException();
            }
            last = next;
            next = advance(next + 1);
            return keys[last];
         }

         public void remove() {
            if (last < 0) {
               throw new IllegalStateException();
            }
            states[last] = REMOVED;
            size--;
            removed++;
            last = -1;
         }
      };
   }
}
