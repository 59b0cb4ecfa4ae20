/*
 * Writes long sets and long-to-long maps to a DataOutput and reads them back into collections
 * supplied by the caller. Each stream starts with a compact flag, which is true only for backing
 * 4, followed by the element count. Each element or key-value pair is then written as ints when
 * compact and as longs otherwise. Readers take the format from the flag, so they need no backing
 * argument, but each must be paired with its matching writer.
 */
package com.zendeno.core.primitives;

import com.zendeno.core.collections.api.LongCollection;
import com.zendeno.core.util.collections2.LongIterator;
import com.zendeno.core.collections.api.maps.LongLongMap;
import com.zendeno.core.collections.api.maps.LongLongMapIterator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class LongSetSerializer
{
   public static void writeSet(LongCollection srcSet, int backing, DataOutput out) throws IOException
   {
      boolean isCompact = backing == 4;

      out.writeBoolean(isCompact);
      // The count is taken from size() before iterating, so the iterator must yield exactly that
      // many elements for readSet to stay aligned.
      out.writeInt(srcSet.size());

      LongIterator li = srcSet.iterator();
      while (li.hasNext())
      {
         long value = li.next();
         // Compact mode keeps only the low 32 bits, and reading sign-extends them, so 3000000000L
         // comes back as -1294967296L.
         if (isCompact) out.writeInt((int) value);
         else out.writeLong(value);
      }
   }

   public static void readSet(LongCollection destSet, DataInput in) throws IOException
   {
      boolean isCompact = in.readBoolean();
      int size = in.readInt();

      for (int i = 0; i < size; i++)
      {
         destSet.add(isCompact ? in.readInt() : in.readLong());
      }
   }

   public static void writeMap(LongLongMap srcMap, int backing, DataOutput out) throws IOException
   {
      boolean isCompact = backing == 4;

      out.writeBoolean(isCompact);
      out.writeInt(srcMap.size());

      LongLongMapIterator e = srcMap.iterator();
      while (e.hasNext())
      {
         e.next();

         if (isCompact)
         {
            out.writeInt((int) e.key());
            out.writeInt((int) e.value());
         } else
         {
            out.writeLong(e.key());
            out.writeLong(e.value());
         }
      }
   }

   public static void readMap(LongLongMap destMap, DataInput in) throws IOException
   {
      boolean isCompact = in.readBoolean();
      int size = in.readInt();

      for (int i = 0; i < size; i++)
      {
         // Key and value are read in the same order writeMap wrote them, key first.
         long key = (isCompact ? in.readInt() : in.readLong());
         long value = (isCompact ? in.readInt() : in.readLong());
         destMap.put(key, value);
      }
   }
}
