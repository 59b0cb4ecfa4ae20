/*
 * Text column that shows the collector reported by each PhaseList. Like the cause column it
 * returns -1 from getRowFactor, and it keeps the base default width.
 */
package com.zendeno.frontend.gc.columns;

import com.zendeno.core.heap.PhaseList;
import com.zendeno.frontend.result.table.ColumnType;
import com.zendeno.frontend.toplevel.probe.Messages;

public class CollectorColumn extends GcColumn {

  public CollectorColumn() {
    super(Messages.getString("collector.column"));
  }

  @Override
  public Object getValue(PhaseList phaseList) {
    return phaseList.getCollector();
  }

  @Override
  public ColumnType getType() {
    return ColumnType.STRING;
  }

  @Override
  protected int getRowFactor() {
    return -1;
  }
}
