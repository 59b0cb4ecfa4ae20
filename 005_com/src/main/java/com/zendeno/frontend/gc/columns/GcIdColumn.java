/*
 * Shows each collection's identifier as an ID-typed column that sorts ascending by default and has
 * a narrow preferred width of 80; its default sort priority of 2 is handed to the grid, which
 * decides how that ranks against other columns.
 */
package com.zendeno.frontend.gc.columns;

import com.zendeno.core.heap2.GarbageCollection;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.d.b.grid.SortDirection;

public class GcIdColumn extends GcColumn
{

  public GcIdColumn()
  {
    super(ProbeMessages.getString("gc.id.column"));
  }

  @Override
  public Object getValue(GarbageCollection gc)
  {
    return gc.getGcId();
  }

  @Override
  public ColumnType getType() 
  {
    return ColumnType.ID;
  }

  @Override
  public SortDirection getSortOrder()
  {
    return SortDirection.ASCENDING;
  }
  
  @Override
  public int getDefaultSortPriority()
  {
    return 2;
  }

  @Override
  public int getPreferredWidth()
  {
    return 80;
  }
  
}
