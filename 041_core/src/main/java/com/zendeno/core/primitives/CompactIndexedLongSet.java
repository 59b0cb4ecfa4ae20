package com.zendeno.core.primitives;

import com.zendeno.core.collections.api.indexed.AbstractIndexedLongSet;
import com.zendeno.core.collections.api.sets.IntHashSet;
import com.zendeno.core.util.collections2.LongIterator;

import java.util.Arrays;

/**
 * In-memory indexed set that keeps its elements as ints, so values are truncated to 32 bits.
 * Removing an element moves the last one into its place.
 */
public class CompactIndexedLongSet extends AbstractIndexedLongSet
{
   private final IntHashSet members = new IntHashSet();
   private int[] values = new int[16];
   private int size;

   public boolean add(long value)
   {
      if (!members.add((int) value))
      {
         return false;
      }
      if (size == values.length)
      {
         values = Arrays.copyOf(values, size * 2);
      }
      values[size++] = (int) value;
      return true;
   }

   public boolean contains(long value)
   {
      return members.contains((int) value);
   }

   public long getAt(int index)
   {
      checkIndex(index);
      return values[index];
   }

   public long setAt(int index, long element)
   {
      checkIndex(index);
      int old = values[index];
      members.remove(old);
      members.add((int) element);
      values[index] = (int) element;
      return old;
   }

   public int size()
   {
      return size;
   }

   public void clear()
   {
      members.clear();
      size = 0;
   }

   public LongIterator iterator()
   {
      return new LongIterator()
      {
         private int next;
         private int last = -1;

         public boolean hasNext()
         {
            return next < size;
         }

         public long next()
         {
            if (next >= size)
            {
               throw new IndexOutOfBoundsException("no element left");
            }
            last = next++;
            return values[last];
         }

         public void remove()
         {
            if (last < 0)
            {
               throw new IllegalStateException();
            }
            members.remove(values[last]);
            values[last] = values[--size];
            next = last;
            last = -1;
         }
      };
   }

   private void checkIndex(int index)
   {
      if (index < 0 || index >= size)
      {
         throw new IndexOutOfBoundsException("index " + index + ", size " + size);
      }
   }
}
