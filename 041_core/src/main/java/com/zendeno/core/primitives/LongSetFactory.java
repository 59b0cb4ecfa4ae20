/*
 * Static factory that chooses implementations for long sets and maps from a backing code. For the
 * plain set, object map and in-memory indexed set methods, a backing of 8 selects LongHashSet,
 * LongObjectHashMap or WideIndexedLongSet. Any other value selects PrimitiveLongSet, LongKeyedMap
 * or CompactIndexedLongSet, and the first two keep only the low 32 bits of each value. The
 * remaining methods build spillable, temporary-file, named-file and backing-table sets, passing
 * the backing code and memory limit through unchanged.
 */
package com.zendeno.core.primitives;

import com.zendeno.core.collections.api.LongCollection;
import com.zendeno.core.collections.api.indexed.IndexedLongSet;
import com.zendeno.core.collections.api.indexed.WideIndexedLongSet;
import com.zendeno.core.collections.api.maps.AbstractLongMap;
import com.zendeno.core.collections.api.maps.LongObjectHashMap;
import com.zendeno.core.collections.api.sets.LongSet;
import com.zendeno.core.collections.primitives.table.BackingTable;
import com.zendeno.core.collections.primitives.table.BackingTableSet;
import com.zendeno.core.util.primitive.sets.LongHashSet;

import java.io.DataInput;
import java.io.File;
import java.io.IOException;
import java.util.Collection;

public abstract class LongSetFactory 
{
   private static final double LOAD_FACTOR = 0.75d;

   /**
    * Reads the spilled flag, then either a file number or the serialized elements, as written by
    * SpillableLongSet.writeTo.
    */
   public static SpillableLongSet readFrom(SpillConfig config, DataInput in) throws IOException
   {
      return new SpillableLongSet(config, in);
   }
   
   public static SpillableLongSet create(SpillConfig config)
   {
      return new SpillableLongSet(config);
   }
   
   public static IndexedLongSet createTempFileSet(int backing, int maxMemory) throws IOException
   {
      return new TempFileLongSet(backing, maxMemory);
   }
   
   public static IndexedLongSet createFileSet(int backing, int maxMemory, File root, String name) throws IOException
   {
      return new FileLongSet(backing, maxMemory, root, name);
   }
   

   public static LongCollection wrap(BackingTable table) throws IOException
   {
      return new BackingTableSet(table);
   }
   
   public static BackingTable createBackingTable(int backing, int maxMemory, int estimatedElements, File root) throws IOException
   {
      return new BackingTable(backing, maxMemory, estimatedElements, root);
   }

   public static LongSet createSetImpl(int backing)
   {
      if (backing == 8)
         return new LongHashSet();
      else
         return new PrimitiveLongSet();
   }

   /**
    * maxMemory is used only in the branch other than 8, where it is passed to PrimitiveLongSet as
    * its maxSize.
    */
   public static LongSet createLongMap(int backing, int maxMemory, int initialCapacity)
   {
      // Dividing by this constant enlarges the request by a factor of about 1.4, so 100 becomes
      // roughly 140; the cast drops any fraction.
      int c = (int) (initialCapacity / 0.7142857142857143);

      if (backing == 8)
         return new LongHashSet(c);
      else
         return new PrimitiveLongSet(c, maxMemory);
   }

   public static LongSet createSet(int backing, Collection<Long> elements)
   {
      if (backing == 8)
         return new LongHashSet(elements);
      else
         return new PrimitiveLongSet(elements);
   }

   public static LongSet createSetFrom(int backing, LongCollection elements)
   {
      if (backing == 8)
         return new LongHashSet(elements);
      else
         return new PrimitiveLongSet(elements);
   }

   public static <T> AbstractLongMap<T> createObjectMap(int backing)
   {
      if (backing == 8)
         return new LongObjectHashMap<T>();
      else
         return new LongKeyedMap<T>();
   }
   
   /**
    * SpillableLongSet uses this for its in-memory phase and for reading back a set that was not
    * spilled.
    */
   public static IndexedLongSet createMemSet(int backing)
   {
      if (backing == 8)
          return new WideIndexedLongSet();   
      else
          return new CompactIndexedLongSet();
   }
}
