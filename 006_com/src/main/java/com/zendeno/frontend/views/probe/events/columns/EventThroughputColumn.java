package com.zendeno.frontend.views.probe.events.columns;

import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.frontend.columns.BaseColumn;
import com.zendeno.frontend.history.table.ColumnType;
import com.zendeno.frontend.history.table.TableModelAdapter;

/**
 * Column of the events table showing the throughput count of each probe event (probes of the
 * THROUGHPUT event type).
 */
public class EventThroughputColumn extends BaseColumn {

  public EventThroughputColumn() {
    super("Throughput");
  }

  public Integer getThroughput(BaseProbeEvent evt) {
    return evt.getThroughput();
  }

  @Override
  protected ColumnType getCellType() {
    return ColumnType.INTEGER_NUMBER;
  }

  @Override
  public String getTooltip(TableModelAdapter model) {
    return "throughput";
  }

  @Override
  public Object getCellValue(Object item) {
    return getThroughput((BaseProbeEvent)item);
  }
}
