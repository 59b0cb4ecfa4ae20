/*
 * Column showing each event's throughput, drawn by ThroughputRenderer and totaled. The cell value
 * and the sum both read getThroughputValue, so overriding it in a subclass changes the displayed
 * value and the total together.
 */
package com.zendeno.frontend.columns;

import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.frontend.history.table.ColumnType;
import com.zendeno.frontend.history.table.TableModelAdapter;
import com.zendeno.frontend.views.probe.display.ThroughputRenderer;

public class ThroughputColumn extends BaseColumn {

  public ThroughputColumn() {
    super("Throughput");
  }

  public Long getThroughput(BaseProbeEvent evt) {
    return getThroughputValue(evt);
  }

  @Override
  protected ColumnType getCellType() {
    return ColumnType.CUSTOM;
  }

  @Override
  protected HighlightTableCellRenderer createRenderer() {
    return new ThroughputRenderer();
  }

  @Override
  public boolean isTotaled() {
    return true;
  }

  protected long getThroughputValue(BaseProbeEvent evt) {
    return evt.getThroughput();
  }

  @Override
  public String getTooltip(TableModelAdapter model) {
    return "throughput";
  }

  @Override
  protected long getSumValue(Object item) {
    return getThroughputValue((BaseProbeEvent)item);
  }

  @Override
  public Object getCellValue(Object item) {
    return getThroughput((BaseProbeEvent)item);
  }
  
}
