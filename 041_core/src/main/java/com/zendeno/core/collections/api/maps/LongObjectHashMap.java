package com.zendeno.core.collections.api.maps;

import com.zendeno.core.collections.api.sets.LongSet;
import com.zendeno.core.util.primitive.sets.LongHashSet;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Object map keyed by full 64 bit longs.
 */
public class LongObjectHashMap<T> extends AbstractLongMap<T> {

   private final HashMap<Long, T> table = new HashMap<Long, T>();

   public void clear() {
      table.clear();
   }

   public boolean containsKey(long key) {
      return table.containsKey(key);
   }

   public boolean containsValue(Object value) {
      return table.containsValue(value);
   }

   public LongMapIterator<T> entryIterator() {
      final Iterator<Map.Entry<Long, T>> inner = table.entrySet().iterator();
      return new LongMapIterator<T>() {
         private Map.Entry<Long, T> current;

         public boolean hasNext() {
            return inner.hasNext();
         }

         public void next() {
            current = inner.next();
         }

         public void remove() {
            inner.remove();
         }

         public long key() {
            return current.getKey();
         }

         public T value() {
            return current.getValue();
         }
      };
   }

   public T get(long key) {
      return table.get(key);
   }

   /**
    * A copy of the keys; changing it does not change the map.
    */
   public LongSet keySet() {
      LongHashSet keys = new LongHashSet(table.size());
      for (Long key : table.keySet()) {
         keys.add(key);
      }
      return keys;
   }

   public T put(long key, T value) {
      return table.put(key, value);
   }

   public T remove(long key) {
      return table.remove(key);
   }

   public int size() {
      return table.size();
   }

   public Collection<T> values() {
      return table.values();
   }
}
