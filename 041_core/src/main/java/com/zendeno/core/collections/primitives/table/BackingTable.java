package com.zendeno.core.collections.primitives.table;

import com.zendeno.core.primitives.SpillConfig;
import com.zendeno.core.primitives.SpillableLongSet;

import java.io.File;
import java.io.IOException;

/**
 * Table of longs under a root directory: up to maxMemory elements stay in memory, the rest go to a
 * data file there.
 */
public class BackingTable extends SpillableLongSet
{
   public BackingTable(int backing, int maxMemory, int estimatedElements, File root) throws IOException
   {
      super(new SpillConfig(backing, maxMemory, root));
   }
}
