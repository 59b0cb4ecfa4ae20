/*
 * Table model for GC flag rows, each a map entry from flag name to its value. It adds name, value
 * and origin columns after the inherited ones and finds rows by flag name, which the view uses to
 * restore the selection after the rows are replaced.
 */
package com.zendeno.frontend.gc.flags;

import com.zendeno.agent.gc.messages.FlagValue;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.flag.column.FlagNameColumn;
import com.zendeno.frontend.flag.column.FlagOriginColumn;
import com.zendeno.frontend.flag.column.FlagValueColumn;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.table.filter.ColumnFilter;

import java.util.List;
import java.util.Map;

public class GcFlagsTableModel extends ColumnFilter<Map.Entry<String,FlagValue>>
{

  public GcFlagsTableModel(GcFlagsView view)
  {
    super(view);
  }
  
  @Override
  protected void createColumns(List<ColumnBase<Map.Entry<String,FlagValue>>> columnList)
  {
    super.createColumns(columnList);
    columnList.add(new FlagNameColumn().setPrimary(true));
    columnList.add(new FlagValueColumn());
    columnList.add(new FlagOriginColumn());
  }
  
  @Override
  public int findRow(Map.Entry<String, FlagValue> model)
  {
    // Matches by key only, so a row is found again even when its FlagValue changed; the first
    // match wins and -1 means no row has that name, e.g. rows A, B, C and key C give 2.
    String name = model.getKey();
    int rowCount = getRowCount();
    for (int row = 0; row < rowCount; row++)
    {
      if (getRow(row).getKey().equals(name))
      {
        return row;
      }
    }
    return -1;
  }
  
  @Override
  public String getSortTitle()
  {
    return ProbeMessages.getString("gc.flag.label");
  }
  
}
