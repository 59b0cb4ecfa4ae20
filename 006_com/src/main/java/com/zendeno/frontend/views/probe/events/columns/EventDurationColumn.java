package com.zendeno.frontend.views.probe.events.columns;

import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.frontend.columns.BaseColumn;
import com.zendeno.frontend.history.table.ColumnType;
import com.zendeno.frontend.history.table.TableModelAdapter;
import com.zendeno.frontend.ui.TimeCellRenderer;

/**
 * Column of the events table showing the duration of each probe event, shown as a time.
 */
public class EventDurationColumn extends BaseColumn {

  public EventDurationColumn() {
    super("Duration");
  }

  public Long getDuration(BaseProbeEvent evt) {
    return evt.getDuration();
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
  public String getTooltip(TableModelAdapter model) {
    return "duration";
  }

  @Override
  public Object getCellValue(Object item) {
    return getDuration((BaseProbeEvent)item);
  }
}
