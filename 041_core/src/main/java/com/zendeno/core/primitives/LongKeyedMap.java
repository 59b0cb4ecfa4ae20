/*
 * Implements a long-keyed object map on top of an IntObjectHashMap by casting every key to int
 * before put, get, containsKey and remove. Only the low 32 bits of a key are kept, so 4294967297L
 * and 1L address the same entry. Iteration, keySet and values forward to, or wrap, what the inner
 * table returns.
 */
package com.zendeno.core.primitives;

import com.zendeno.core.collections.api.maps.AbstractLongMap;
import com.zendeno.core.collections.api.maps.IntMapIterator;
import com.zendeno.core.collections.api.maps.IntObjectHashMap;
import com.zendeno.core.collections.api.maps.LongMapIterator;
import com.zendeno.core.collections.api.sets.LongSet;

import java.util.Collection;

public class LongKeyedMap<T> extends AbstractLongMap<T>
{
   private IntObjectHashMap table;

   public LongKeyedMap()
   {
      this.table = new IntObjectHashMap<T>();
   }

   public void clear()
   {
      table.clear();
   }

   public boolean containsKey(long key)
   {
      return table.containsKey((int) key);
   }

   public boolean containsValue(Object value)
   {
      return table.containsValue(value);
   }

   public LongMapIterator<T> entryIterator()
   {
      final IntMapIterator inner = table.iterator();
      return new LongMapIterator<T>()
      {
         public boolean hasNext()
         {
            return inner.hasNext();
         }

         public void next()
         {
            inner.next();
         }

         public void remove()
         {
            inner.remove();
         }

         // Keys come back as the stored int widened to long, so a key put as 4294967297L is
         // reported as 1.
         public long key()
         {
            return inner.key();
         }

         public T value()
         {
            return (T) inner.value();
         }
      };
   }

   public T get(long key)
   {
      return (T) table.get((int) key);
   }

   public LongSet keySet()
   {
      // Wraps the int key set returned by the table in a PrimitiveLongSet, which uses that set
      // directly.
      return new PrimitiveLongSet(table.keySet());
   }

   public T put(long key, T value)
   {
      return (T) table.put((int) key, value);
   }

   public T remove(long key)
   {
      return (T) table.remove((int) key);
   }

   public int size()
   {
      return table.size();
   }

   public Collection<T> values()
   {
      return table.values();
   }
}
