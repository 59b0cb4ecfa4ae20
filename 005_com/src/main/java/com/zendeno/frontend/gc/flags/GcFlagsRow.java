/*
 * Filter menu entry for the GC flags table, whose rows are entries mapping a flag name to its
 * value. It identifies itself to the menu with the fixed id gc_flags, a localized title and the
 * showFlags action command.
 */
package com.zendeno.frontend.gc.flags;

import com.zendeno.agent.gc.messages.FlagValue;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.d.display.RowType;
import com.zendeno.frontend.table.filter.ColumnFilterMenu;

import java.util.Map;

public class GcFlagsRow extends ColumnFilterMenu<RowType, Map.Entry<String,FlagValue>>
{

  public GcFlagsRow(GcFlagsView view)
  {
    super(view);
  }

  @Override
  public String getId()
  {
    return "gc_flags";
  }

  @Override
  public String getTitle()
  {
    return ProbeMessages.getString("gc.flags.label");
  }

  @Override
  public String getActionCommand()
  {
    return "showFlags";
  }

}
