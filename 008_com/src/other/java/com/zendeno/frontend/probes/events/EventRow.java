/*
 * Wraps one probe event as an expandable table row; getValue and getProbe both return the wrapped
 * value cast to BaseProbeEvent.
 */
package com.zendeno.frontend.probes.events;

import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.frontend.table.ExpandableValueRow;
import com.zendeno.frontend.table.SortableTableModel;

public class EventRow extends ExpandableValueRow
{
  public EventRow(BaseProbeEvent probe, SortableTableModel model)
  {
    super(probe, model);
  }

  public BaseProbeEvent getProbe()
  {
    return (BaseProbeEvent) super.getValue();
  }

  @Override
  public boolean equals(Object obj)
  {
    // Rows are equal only when they wrap the very same event instance, since the events are
    // compared by reference.
    return obj instanceof EventRow && ((EventRow) obj).getProbe() == getProbe();   
  }

  @Override
  public String getToolTip()
  {
    return "event";
  }

  @Override
  public Object getValue()
  {
    return getProbe();
  }
}
