/*
 * Column showing each event's descriptor as text through its toString, in a wide string cell.
 */
package com.zendeno.frontend.columns;

import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.frontend.history.table.ColumnType;
import com.zendeno.frontend.history.table.TableModelAdapter;

public class DescriptionColumn extends BaseColumn {

  public DescriptionColumn() {
    super("Description");
  }

  public String getDescription(BaseProbeEvent evt) {
    // Calls toString on the descriptor directly, so every event shown here needs a non-null
    // descriptor.
    return evt.getDescriptor().toString();
  }

  @Override
  public int getDefaultWidth() {
    return 400;
  }

  @Override
  protected int getMaxRows() {
    return -1;
  }

  @Override
  protected ColumnType getCellType() {
    return ColumnType.STRING;
  }


  @Override
  public String getTooltip(TableModelAdapter model) {
    return "description";
  }

  @Override
  public Object getCellValue(Object item) {
    return getDescription((BaseProbeEvent)item);
  }
  
}
