/*
 * Row for a child event nested under its parent event row; it differs from EventRow only in its
 * tooltip text.
 */
package com.zendeno.frontend.probes.events;

import com.zendeno.agent.probe.events.ChildEvent;
import com.zendeno.frontend.table.SortableTableModel;

public class SecondaryEventRow extends EventRow
{
  public SecondaryEventRow(ChildEvent secondaryEvent, SortableTableModel model)
  {
    super(secondaryEvent, model);
  }

  @Override
  public String getToolTip()
  {
    return "secondaryEvent";
  }
}
