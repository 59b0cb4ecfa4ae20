/*
 * Text column that shows each PhaseList's cause, with a default width of 200. Its getRowFactor
 * returns -1, the same value the collector column uses.
 */
package com.zendeno.frontend.gc.columns;

import com.zendeno.core.heap.PhaseList;
import com.zendeno.frontend.result.table.ColumnType;
import com.zendeno.frontend.toplevel.probe.Messages;

public class CauseColumn extends GcColumn {

  public CauseColumn() {
    super(Messages.getString("cause.column"));
  }

  @Override
  public Object getValue(PhaseList phaseList) {
    return phaseList.getCause();
  }

  @Override
  public ColumnType getType() {
    return ColumnType.STRING;
  }

  @Override
  protected int getDefaultWidth() {
    return 200;
  }

  @Override
  protected int getRowFactor() {
    return -1;
  }
}
