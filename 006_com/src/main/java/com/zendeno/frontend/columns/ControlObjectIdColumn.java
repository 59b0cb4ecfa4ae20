/*
 * Column with the numeric id of the object an event belongs to, headed by the probe's singular
 * name plus " ID".
 */
package com.zendeno.frontend.columns;

import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.frontend.history.table.ColumnType;
import com.zendeno.frontend.history.table.TableModelAdapter;
import com.zendeno.frontend.probe.ProbeSettings;

public class ControlObjectIdColumn extends BaseColumn {

  public ControlObjectIdColumn(ProbeSettings settings) {
    // A singular name of Query gives the header "Query ID".
    super(settings.getSingularName() + " ID");
  }

  public Integer getControlObjectId(BaseProbeEvent evt) {
    return evt.getId();
  }

  @Override
  public int getDefaultWidth() {
    return 50;
  }

  @Override
  protected ColumnType getCellType() {
    // The Integer id is typed as a string cell for rendering.
    return ColumnType.STRING;
  }

  @Override
  public boolean isFilterable() {
    return true;
  }

  @Override
  public String getTooltip(TableModelAdapter model) {
    return "controlObjectId";
  }

  @Override
  public Object getCellValue(Object item) {
    return getControlObjectId((BaseProbeEvent)item);
  }
  
}
