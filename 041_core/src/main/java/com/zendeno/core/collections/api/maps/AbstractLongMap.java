package com.zendeno.core.collections.api.maps;

import com.zendeno.core.collections.api.sets.LongSet;

import java.util.Collection;

/**
 * Base of the maps from long keys to objects.
 */
public abstract class AbstractLongMap<T> {

   public abstract void clear();

   public abstract boolean containsKey(long key);

   public abstract boolean containsValue(Object value);

   public abstract LongMapIterator<T> entryIterator();

   public abstract T get(long key);

   public abstract LongSet keySet();

   public abstract T put(long key, T value);

   public abstract T remove(long key);

   public abstract int size();

   public abstract Collection<T> values();

   public boolean isEmpty() {
      return size() == 0;
   }

   public String toString() {
      StringBuilder sb = new StringBuilder("{");
      for (LongMapIterator<T> i = entryIterator(); i.hasNext(); ) {
         i.next();
         sb.append(i.key()).append('=').append(i.value());
         if (i.hasNext()) {
            sb.append(", ");
         }
      }
      return sb.append('}').toString();
   }
}
