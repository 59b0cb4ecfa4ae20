/*
 * Base for grid columns whose rows are garbage collection records; it only forwards the header
 * text.
 */
package com.zendeno.frontend.gc.columns;

import com.zendeno.core.heap2.GarbageCollection;
import com.zendeno.frontend.d.b.grid.ColumnBase;

public abstract class GcColumn extends ColumnBase<GarbageCollection>
{
  public GcColumn(String baseKey)
  {
    super(baseKey);
  }
}
