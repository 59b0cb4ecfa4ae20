/*
 * Implements a long set by casting each value to int, so every operation keeps only the low 32
 * bits of its argument. Iteration widens the stored ints back to long by sign extension, so values
 * outside the int range do not come back as they were added: adding 4294967297L stores and later
 * yields 1. The set either wraps a supplied IntSet or builds its own IntHashSet, and all work is
 * forwarded to it.
 */
package com.zendeno.core.primitives;

import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.collections.api.LongCollection;
import com.zendeno.core.util.collections2.LongIterator;
import com.zendeno.core.collections.api.hash.IntHashing;
import com.zendeno.core.collections.api.sets.AbstractLongSet;
import com.zendeno.core.collections.api.sets.IntHashSet;
import com.zendeno.core.collections.api.sets.IntSet;

import java.util.Collection;

/**
 * Long set that stores its elements as ints in an int set.
 */
public class PrimitiveLongSet extends AbstractLongSet
{
   private final IntSet backing;

   /**
    * Uses the given set directly, so changes made through either object are seen by both.
    */
   public PrimitiveLongSet(IntSet existing)
   {
      backing = existing;
   }

   public PrimitiveLongSet()
   {
      backing = new IntHashSet();
   }
   
   public PrimitiveLongSet(Collection<Long> c)
   {
      this();
      
      for (Long e: c)
      {
         add(e);
      }
   }
   
   public PrimitiveLongSet(LongCollection values)
   {
      this();
      addAll(values);
   }

   /**
    * Passes a load factor of 0.75 together with the caller's capacity and maxSize to a new
    * IntHashSet.
    */
   public PrimitiveLongSet(int initialCapacity, int maxSize)
   {
      backing = new IntHashSet(IntHashing.DEFAULT, initialCapacity, 0.75, maxSize);
   }

   public boolean add(long k)
   {
      return backing.add((int) k);
   }

   public void clear()
   {
      backing.clear();
   }

   public boolean remove(long k)
   {
      return backing.remove((int) k);
   }

   public LongIterator iterator()
   {
      final IntIterator f = backing.iterator();
      return new LongIterator()
      {
         public boolean hasNext()
         {
            return f.hasNext();
         }

         public long next()
         {
            // The int from the backing iterator is sign-extended to long here.
            return f.next();
         }

         public void remove()
         {
            f.remove();
         }
      };
   }

   public boolean contains(long k)
   {
      return backing.contains((int) k);
   }

   public int size()
   {
      return backing.size();
   }

   @Override public void compact()
   {
      backing.compact();
   }
}
