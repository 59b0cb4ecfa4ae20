/*
 * Tree-table row that wraps one probe event and uses the owning ProbeTreeTableBase as its column
 * model. Two rows are equal when this row's view reports, through isSameProbe, that their events
 * match.
 */
package com.zendeno.frontend.k.h.hotspot;

import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.table.rows.ColumnModel;
import com.zendeno.frontend.table.rows.TreeTableRow;

public class ProbeEventRow extends TreeTableRow<ProbeEvent>
{
  public ProbeEventRow( ProbeEvent value, ProbeTreeTableBase parentView )
  {
    super( value, parentView );
  }

  public ProbeTreeTableBase getProbeHotspot()
  {
    return (ProbeTreeTableBase) super.getColumnModel();
  }

  @Override
  public boolean equals( Object obj )
  {
    return obj instanceof ProbeEventRow && getProbeHotspot().isSameProbe( ( (ProbeEventRow) obj ).getValue(), getValue() );
  }

  @Override
  public String getDisplayText()
  {
    return "event";
  }

  @Override
  public ColumnModel getColumnModel()
  {
    return getProbeHotspot();
  }
}
