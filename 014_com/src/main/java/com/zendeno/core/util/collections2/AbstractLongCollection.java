/*
 * Implements most long-collection operations using only iterator() and size(), so a subclass
 * supplies those two methods and overrides add only if it accepts new values. Lookups and removals
 * are linear scans through the iterator. Mutating methods such as clear and remove depend on the
 * iterator's remove, so their behaviour follows from whatever the subclass's iterator allows.
 */
package com.zendeno.core.util.collections2;

import com.zendeno.core.util.collections2.support.CollectionChecks;

import java.util.Collection;

/**
 * Abstract implementation of ValueSummary based on its iterator.
 */
public abstract class AbstractLongCollection implements ValueSummary {
   protected AbstractLongCollection() {}

   /**
    * The three addAll variants all route through this method, so they only succeed in a subclass
    * that overrides add.
    */
   public boolean add(long e) {
      CollectionChecks.unsupported("add");
      return false;
   }

   public boolean addAll(ValueSummary c) {
      LongIterator it = c.iterator();
      boolean modified = false;
      while (it.hasNext()) {
         // The |= keeps the result true once any single add changed the collection; for example,
         // adds returning false, true, false give true.
         modified |= add(it.next());
      }
      return modified;
   }

   public boolean addAll(long[] c) {
      boolean modified = false;
      for (long element : c) {
         modified |= add(element);
      }
      return modified;
   }

   public boolean addAll(Collection<? extends Long> c) {
      boolean modified = false;
      for (Long v : c) {
         // Null elements are skipped silently, because unboxing them with longValue would throw
         // NullPointerException.
         if (v != null) {
            modified |= add(v.longValue());
         }
      }
      return modified;
   }

   public void clear() {
      LongIterator it = iterator();
      while (it.hasNext()) {
         // next() must come before remove(), because remove acts on the element that next() last
         // returned.
         it.next();
         it.remove();
      }
   }

   public boolean contains(long e) {
      LongIterator it = iterator();
      while (it.hasNext()) {
         if (it.next() == e) {
            return true;
         }
      }
      return false;
   }

   public boolean containsAll(ValueSummary c) {
      LongIterator it = c.iterator();
      while (it.hasNext()) {
         if (!contains(it.next())) {
            return false;
         }
      }
      return true;
   }

   public boolean isEmpty() {
      return size() == 0;
   }

   public boolean remove(long e) {
      LongIterator it = iterator();
      boolean found = false;
      while (it.hasNext()) {
         if (it.next() == e) {
            it.remove();
            found = true;
            // Stops after the first match, so only one copy of a repeated value is removed.
            break;
         }
      }
      return found;
   }

   public boolean retainAll(ValueSummary c) {
      if (c == null) {
         CollectionChecks.checkNotNull("collection");
      }
      LongIterator it = iterator();
      boolean removed_all = false;
      while (it.hasNext()) {
         if (c.contains(it.next())) {
            it.remove();
            removed_all = true;
         }
      }
      return removed_all;
   }

   public boolean removeAll(ValueSummary c) {
      if (c == null) {
         CollectionChecks.checkNotNull("collection");
      }
      LongIterator it = iterator();
      boolean removed_all = false;
      while (it.hasNext()) {
         if (!c.contains(it.next())) {
            it.remove();
            removed_all = true;
         }
      }
      return removed_all;
   }

   public long[] toLongArray() {
      return toLongArray((long[])null);
   }

   public long[] toLongArray(long[] array) {
      int size = size();
      // A caller's array is reused when it is long enough, and slots beyond size keep their old
      // values; for example, a length-5 array holding 3 elements keeps indexes 3 and 4 unchanged.
      if (array == null || array.length < size) {
         array = new long[size];
      }
      LongIterator it = iterator();
      int i = 0;
      while (it.hasNext()) {
         array[i] = it.next();
         i++;
      }
      return array;
   }

   public void trim() {
   }

   public String toString() {
      StringBuilder s = new StringBuilder();
      s.append('[');
      LongIterator it = iterator();
      while (it.hasNext()) {
         // A length above 1 means a value already follows the opening bracket, so commas fall only
         // between values, as in [1,2,3]; an empty collection prints [].
         if (s.length() > 1) {
            s.append(',');
         }
         s.append(String.valueOf(it.next()));
      }
      s.append(']');
      return s.toString();
   }
}
