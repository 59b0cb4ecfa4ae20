/*
 * Column showing each event's duration with a time renderer and a total. The cell value and the
 * sum both come from getDurationValue, so a subclass that overrides it changes both.
 */
package com.zendeno.frontend.columns;

import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.frontend.history.table.ColumnType;
import com.zendeno.frontend.history.table.TableModelAdapter;
import com.zendeno.frontend.ui.TimeCellRenderer;

public class DurationColumn extends BaseColumn {

  public DurationColumn() {
    super("Duration");
  }

  public Long getDuration(BaseProbeEvent evt) {
    return getDurationValue(evt);
  }

  @Override
  protected ColumnType getCellType() {
    return ColumnType.CUSTOM;
  }

  @Override
  protected HighlightTableCellRenderer createRenderer() {
    return new TimeCellRenderer();
  }

  @Override
  public boolean isTotaled() {
    return true;
  }

  protected long getDurationValue(BaseProbeEvent evt) {
    return evt.getDuration();
  }

  @Override
  public String getTooltip(TableModelAdapter model) {
    return "duration";
  }

  @Override
  protected long getSumValue(Object item) {
    return getDurationValue((BaseProbeEvent)item);
  }

  @Override
  public Object getCellValue(Object item) {
    return getDuration((BaseProbeEvent)item);
  }
  
}
