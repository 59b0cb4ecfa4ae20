/*
 * Maps primitive long keys to primitive long values in a chained hash table, so no boxing is
 * needed on put, get and remove2. Each bucket holds a singly linked list of Entry nodes, and new
 * nodes are pushed at the head. put grows the table through rehash when size reaches threshold.
 * The key, value and entry views are built lazily and share the map's table, size and modCount.
 * Every insert, removal, clear and rehash bumps modCount, and HashIterator checks it so it fails
 * fast when the map changes outside its own remove.
 */
package com.zendeno.core.primitives;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

public class LongHashMap
{
   /**
    * The bucket array always has at least one slot, because the constructor raises 0 to 1 and
    * rehash produces 2n+1. This keeps the modulo in every index calculation from dividing by zero.
    */
   private transient Entry table[];
   private transient int size;
   /**
    * Size at which the next insert of a new key triggers rehash, computed as (int)(capacity *
    * loadFactor).
    */
   private int threshold;
   private float loadFactor;
   /**
    * Counts structural changes so that iterators can detect changes made behind them. Overwriting
    * the value of an existing key does not count.
    */
   private transient int modCount = 0;

   private transient Set keySet = null;
   private transient Set entrySet = null;
   private transient Collection values = null;

   /**
    * Iterator kinds passed to newIterator. Keys and values come back boxed as Long, and entries
    * come back as the Entry nodes themselves.
    */
   private static final int KEYS = 0;
   private static final int VALUES = 1;
   private static final int ENTRIES = 2;

   /**
    * Every view returns this shared iterator when the map is empty at the moment an iterator is
    * requested. It stays empty even if entries are added later.
    */
   private static EmptyIterator EMPTY_ITERATOR = new EmptyIterator();

   public LongHashMap(int initialCapacity, float loadFactor)
   {
      if (initialCapacity < 0)
      {
         throw new IllegalArgumentException("Illegal Initial Capacity: " + initialCapacity);
      }
      if (loadFactor <= 0 || Float.isNaN(loadFactor))
         throw new IllegalArgumentException("Illegal Load factor: " + loadFactor);

      // With capacity 1 and load factor 0.75 the threshold is 0, so the first put already rehashes
      // to 3 buckets with threshold 2.
      if (initialCapacity == 0)
         initialCapacity = 1;
      this.loadFactor = loadFactor;
      table = new Entry[initialCapacity];
      threshold = (int) (initialCapacity * loadFactor);
   }

   public LongHashMap(int initialCapacity)
   {
      this(initialCapacity, 0.75f);
   }

   public LongHashMap()
   {
      // The default of 11 buckets gives a threshold of (int)(11 * 0.75) = 8.
      this(11, 0.75f);
   }

   public int size()
   {
      return size;
   }

   public boolean isEmpty()
   {
      return size == 0;
   }

   /**
    * Walks every bucket chain, so the cost grows with capacity plus size rather than staying
    * constant.
    */
   public boolean containsValue(long value)
   {
      Entry tab[] = table;
      for (int i = tab.length; i-- > 0;)
         for (Entry e = tab[i]; e != null; e = e.nextEntry)
            if (value == e.value)
               return true;

      return false;
   }

   public boolean containsKey(long key)
   {
      Entry tab[] = table;
      int hash = hash(key);
      // Masking the sign bit keeps the index non-negative for negative hashes; for example, key 5
      // hashes to 5 and lands in bucket 5 of 11.
      int index = (hash & 0x7FFFFFFF) % tab.length;
      for (Entry e = tab[index]; e != null; e = e.nextEntry)
         if (e.hash == hash && key == e.key)
            return true;
      return false;
   }

   /**
    * Returns 0L for a missing key, which cannot be told apart from a stored 0; containsKey tells
    * the two cases apart.
    */
   public long get(long key)
   {
      Entry tab[] = table;
      int hash = hash(key);
      int index = (hash & 0x7FFFFFFF) % tab.length;
      for (Entry e = tab[index]; e != null; e = e.nextEntry)
         if (e.hash == hash && key == e.key)
            return e.value;
      return 0L;
   }

   /**
    * Grows the table to 2n+1 buckets and relinks every existing Entry into the new array without
    * allocating nodes, so chain order within a bucket may reverse. For example, 11 buckets become
    * 23 with a threshold of (int)(23 * 0.75) = 17.
    */
   private void rehash()
   {
      int oldCapacity = table.length;
      Entry oldMap[] = table;

      int newCapacity = oldCapacity * 2 + 1;
      Entry newMap[] = new Entry[newCapacity];

      modCount++;
      threshold = (int) (newCapacity * loadFactor);
      table = newMap;

      for (int i = oldCapacity; i-- > 0;)
      {
         for (Entry old = oldMap[i]; old != null;)
         {
            Entry e = old;
            old = old.nextEntry;

            int index = (e.hash & 0x7FFFFFFF) % newCapacity;
            e.nextEntry = newMap[index];
            newMap[index] = e;
         }
      }
   }

   /**
    * Replaces the value and returns the old one when the key exists. Otherwise it inserts and
    * returns 0L, so the result alone cannot tell an insert from replacing a stored 0.
    */
   public long put(long key, long value)
   {
      Entry tab[] = table;
      int index = 0;
      int hash = 0;

      hash = hash(key);
      index = (hash & 0x7FFFFFFF) % tab.length;
      for (Entry e = tab[index]; e != null; e = e.nextEntry)
      {
         // Replacing a value is not a structural change, so modCount is left alone and live
         // iterators stay valid.
         if (e.hash == hash && key == e.key)
         {
            long old = e.value;
            e.value = value;
            return old;
         }
      }
      modCount++;
      // The check runs before inserting, so with the default threshold of 8 the ninth distinct key
      // triggers a rehash to 23 buckets.
      if (size >= threshold)
      {
         rehash();

         // After rehash the local array and bucket index are stale and must be recomputed against
         // the new table.
         tab = table;
         index = (hash & 0x7FFFFFFF) % tab.length;
      }

      Entry e = new Entry(hash, key, value, tab[index]);
      tab[index] = e;
      size++;
      return 0L;
   }

   /**
    * Unlinks the entry for key, zeroes its value and returns the old value, or returns 0L when the
    * key is absent.
    */
   public long remove2(long key)
   {
      Entry tab[] = table;
      int hash = hash(key);
      int index = (hash & 0x7FFFFFFF) % tab.length;
      Entry e = tab[index];
      for (Entry prev = null; e != null; prev = e, e = e.nextEntry)
      {
         if (e.hash == hash && key == e.key)
         {
            modCount++;
            if (prev != null)
               prev.nextEntry = e.nextEntry;
            else
               tab[index] = e.nextEntry;

            size--;
            long oldValue = e.value;
            e.value = 0L;
            return oldValue;
         }
      }
      return 0L;
   }

   /**
    * Nulls every bucket but keeps the current capacity and threshold.
    */
   public void clear2()
   {
      Entry tab[] = table;
      modCount++;
      for (int index = tab.length; --index >= 0;)
         tab[index] = null;
      size = 0;
   }

   public Set keySet()
   {
      if (keySet == null)
         keySet = new AbstractSet()
         {
            public Iterator iterator()
            {
               return newIterator(KEYS);
            }

            public int size()
            {
               return size;
            }

            // An argument that is not a Long throws UnsupportedOperationException instead of
            // returning false.
            public boolean contains(Object o)
            {
               if (o instanceof Long)
                  return containsKey(((Long) o).longValue());
               else
                  throw new UnsupportedOperationException();
            }

            public boolean remove(Object o)
            {
               if (o instanceof Long)
               {
                  // remove2 returns 0L both for a missing key and for a stored 0, so only the size
                  // comparison shows whether anything was removed.
                  int oldSize = size;
                  remove2(((Long) o).longValue());
                  return size != oldSize;
               }
               else
                  throw new UnsupportedOperationException();
            }

            public void clear()
            {
               LongHashMap.this.clear2();
            }
         };

      return keySet;
   }

   public Collection values()
   {
      if (values == null)
         values = new AbstractCollection()
         {
            public Iterator iterator()
            {
               return newIterator(VALUES);
            }

            public int size()
            {
               return size;
            }

            public boolean contains(long v)
            {
               return containsValue(v);
            }

            public void clear()
            {
               LongHashMap.this.clear2();
            }
         };
      return values;
   }

   public Set entrySet()
   {
      if (entrySet == null)
         entrySet = new AbstractSet()
         {

            public Iterator iterator()
            {
               return newIterator(ENTRIES);
            }

            // Matches only when a node with the same key also holds the same value, as checked by
            // Entry.equals.
            public boolean contains(Object o)
            {
               if (!(o instanceof Entry))
                  return false;
               Entry entry = (Entry) o;
               long key = entry.getKey();
               Entry tab[] = table;
               int hash = hash(key);
               int index = (hash & 0x7FFFFFFF) % tab.length;

               for (Entry e = tab[index]; e != null; e = e.nextEntry)
                  if (e.hash == hash && e.equals(entry))
                     return true;
               return false;
            }

            // Unlinks the node only when both key and value match, and reports whether it did so.
            public boolean remove(Object o)
            {
               if (!(o instanceof Entry))
                  return false;
               Entry entry = (Entry) o;
               long key = entry.getKey();
               Entry tab[] = table;
               int hash = hash(key);
               int index = (hash & 0x7FFFFFFF) % tab.length;

               Entry e = tab[index];
               for (Entry prev = null; e != null; prev = e, e = e.nextEntry)
               {
                  if (e.hash == hash && e.equals(entry))
                  {
                     modCount++;
                     if (prev != null)
                        prev.nextEntry = e.nextEntry;
                     else
                        tab[index] = e.nextEntry;

                     size--;
                     e.value = 0L;
                     return true;
                  }
               }

               return false;
            }

            public int size()
            {
               return size;
            }

            public void clear()
            {
               LongHashMap.this.clear2();
            }
         };

      return entrySet;
   }

   /**
    * Any iterator made while size is 0 is the shared EMPTY_ITERATOR; otherwise each call returns a
    * fresh HashIterator over the current table.
    */
   private Iterator newIterator(int type)
   {
      if (size == 0)
         return EMPTY_ITERATOR;
      else
         return new HashIterator(type);
   }

   /**
    * The bucket count, which changes on every rehash.
    */
   int capacity()
   {
      return table.length;
   }

   float getLoadFactor()
   {
      return loadFactor;
   }

   /**
    * Walks buckets from the highest index down to 0, and each chain from head to tail. It captures
    * the table and modCount when it is created. Any structural change made outside its own remove,
    * including a rehash, makes the next call to next or remove throw
    * ConcurrentModificationException.
    */
   private class HashIterator implements Iterator
   {

      Entry[] table = LongHashMap.this.table;
      /**
       * index sits one past the next bucket to scan. next caches the entry found by hasNext so
       * that next does not scan again.
       */
      int index = table.length;
      Entry next = null;
      Entry lastReturned = null;
      int type;
      private int expectedModCount;

      HashIterator(int type)
      {
         expectedModCount = modCount;
         this.type = type;
      }

      public boolean hasNext()
      {
         // Advances to the next non-empty bucket only when no entry is cached, and does not check
         // modCount.
         Entry e = next;
         int i = index;
         Entry t[] = table;
         for (; e == null && i > 0; e = t[--i])
            ;
         next = e;
         index = i;
         return e != null;
      }

      public Object next()
      {
         if (modCount != expectedModCount)
            throw new ConcurrentModificationException();
         Entry e = next;
         int i = index;
         Entry t[] = table;
         for (; e == null && i > 0; e = t[--i])
            ;
         next = e;
         index = i;
         if (e != null)
         {
            e = lastReturned = next;
            next = e.nextEntry;
            // Type 0 returns the key and type 1 the value, both boxed as Long; any other type
            // returns the Entry itself.
            return type != 0 ? type != 1 ? ((Object) (e)) : new Long(e.value) : new Long(e.key);
         } else
         {
            throw new NoSuchElementException();
         }
      }

      /**
       * Finds lastReturned by identity in its bucket of the live table and unlinks it. It bumps
       * both counters so that this iterator stays valid. A second remove without an intervening
       * next throws IllegalStateException.
       */
      public void remove()
      {
         if (lastReturned == null)
            throw new IllegalStateException();
         if (modCount != expectedModCount)
            throw new ConcurrentModificationException();
         Entry t[] = LongHashMap.this.table;
         int index = (lastReturned.hash & 0x7FFFFFFF) % t.length;
         Entry e = t[index];
         Entry prev = null;
         for (; e != null; prev = e, e = e.nextEntry)
         {
            if (e == lastReturned)
            {
               modCount++;
               expectedModCount++;
               if (prev == null)
                  t[index] = e.nextEntry;
               else
                  prev.nextEntry = e.nextEntry;
               LongHashMap.this.size--;
               lastReturned = null;
               return;
            }
         }

         // Reached only when lastReturned can no longer be found in the table.
         throw new ConcurrentModificationException();
      }
   }

   private static class EmptyIterator implements Iterator
   {

      EmptyIterator()
      {

      }

      public boolean hasNext()
      {
         return false;
      }

      public Object next()
      {
         throw new NoSuchElementException();
      }

      public void remove()
      {
         throw new IllegalStateException();
      }
   }
   
   /**
    * A chain node that caches the hash of its key, so lookups and rehash compare and rebucket
    * without recomputing it.
    */
   public static class Entry
   {
      int hash;
      long key;
      long value;
      Entry nextEntry;

      Entry(int hash, long key, long value, Entry nextEntry)
      {
         this.hash = hash;
         this.key = key;
         this.value = value;
         this.nextEntry = nextEntry;
      }

      /**
       * Copies the rest of the chain recursively, using one stack frame per node.
       */
      protected Object clone()
      {
         return new Entry(hash, key, value, nextEntry == null ? null : (Entry) nextEntry.clone());
      }

      public long getKey()
      {
         return key;
      }

      public long getValue()
      {
         return value;
      }

      public long setValue(long value)
      {
         long oldValue = this.value;
         this.value = value;
         return oldValue;
      }

      /**
       * Compares key and value only, ignoring the cached hash and the chain link.
       */
      public boolean equals(Object o)
      {
         if (!(o instanceof Entry))
            return false;
         Entry e = (Entry) o;
         return key == e.getKey() && value == e.getValue();
      }

      /**
       * Entries built here store hash(key), so two entries with equal key and value give equal
       * results, matching equals.
       */
      public int hashCode()
      {
         return hash ^ LongHashMap.hash(value);
      }

      public String toString()
      {
         return key + "=" + value;
      }
   }

   /**
    * Folds the high 32 bits onto the low 32 with XOR after an arithmetic shift. Keys from 0 to
    * Integer.MAX_VALUE hash to themselves, while -1 hashes to 0 because the shift copies its sign
    * bits.
    */
   private static int hash(long key)
   {
      return (int) (key ^ (key >> 32));
   }
}
