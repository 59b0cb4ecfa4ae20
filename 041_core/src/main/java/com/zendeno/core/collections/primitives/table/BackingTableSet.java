package com.zendeno.core.collections.primitives.table;

import com.zendeno.core.collections.api.LongCollection;
import com.zendeno.core.util.collections2.LongIterator;

/**
 * Collection view of a BackingTable.
 */
public class BackingTableSet implements LongCollection
{
   private final BackingTable table;

   public BackingTableSet(BackingTable table)
   {
      this.table = table;
   }

   public boolean add(long value)
   {
      return table.add(value);
   }

   public boolean contains(long value)
   {
      return table.contains(value);
   }

   public boolean remove(long value)
   {
      return table.remove(value);
   }

   public void clear()
   {
      table.clear();
   }

   public int size()
   {
      return table.size();
   }

   public LongIterator iterator()
   {
      return table.iterator();
   }
}
