package com.zendeno.core.primitives;

import java.io.File;

/**
 * Settings of a SpillableLongSet: the element size (8 for full longs), how many elements stay in
 * memory, and the directory of its data file (null for a temporary one).
 */
public class SpillConfig
{
   public final int backing;
   public final int maxMemory;
   public final File directory;

   public SpillConfig(int backing, int maxMemory, File directory)
   {
      this.backing = backing;
      this.maxMemory = maxMemory;
      this.directory = directory;
   }
}
