package com.zendeno.core.collections.api.maps;

import com.zendeno.core.collections.api.sets.IntSet;
import com.zendeno.core.util.collections2.IntIterator;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.Collection;
import java.util.NoSuchElementException;

/**
 * Hash map from int keys to objects.
 */
public class IntObjectHashMap<T> {

   private final Int2ObjectOpenHashMap<T> table = new Int2ObjectOpenHashMap<T>();

   public void clear() {
      table.clear();
   }

   public boolean containsKey(int key) {
      return table.containsKey(key);
   }

   public boolean containsValue(Object value) {
      return table.containsValue(value);
   }

   public T get(int key) {
      return table.get(key);
   }

   public T put(int key, T value) {
      return table.put(key, value);
   }

   public T remove(int key) {
      return table.remove(key);
   }

   public int size() {
      return table.size();
   }

   public Collection<T> values() {
      return table.values();
   }

   public IntMapIterator iterator() {
      final ObjectIterator<Int2ObjectMap.Entry<T>> entries = table.int2ObjectEntrySet().fastIterator();
      return new IntMapIterator() {
         private int key;
         private Object value;
         private boolean current;

         public boolean hasNext() {
            return entries.hasNext();
         }

         public void next() {
            Int2ObjectMap.Entry<T> entry = entries.next();
            key = entry.getIntKey();
            value = entry.getValue();
            current = true;
         }

         public void remove() {
            if (!current) {
               throw new IllegalStateException();
            }
            entries.remove();
            current = false;
         }

         public int key() {
            if (!current) {
               throw new NoSuchElementException();
            }
            return key;
         }

         public Object value() {
            if (!current) {
               throw new NoSuchElementException();
            }
            return value;
         }
      };
   }

   /**
    * A view of the keys: removing from it removes the entry, adding to it is not supported.
    */
   public IntSet keySet() {
      return new IntSet() {
         public boolean add(int value) {
            throw new UnsupportedOperationException();
         }

         public boolean remove(int value) {
            if (!table.containsKey(value)) {
               return false;
            }
            table.remove(value);
            return true;
         }

         public boolean contains(int value) {
            return table.containsKey(value);
         }

         public int size() {
            return table.size();
         }

         public void clear() {
            table.clear();
         }

         public IntIterator iterator() {
            final it.unimi.dsi.fastutil.ints.IntIterator keys = table.keySet().iterator();
            return new IntIterator() {
               public boolean hasNext() {
                  return keys.hasNext();
               }

               public int next() {
                  return keys.nextInt();
               }

               public void remove() {
                  keys.remove();
               }
            };
         }

         public void compact() {
            table.trim();
         }
      };
   }
}
