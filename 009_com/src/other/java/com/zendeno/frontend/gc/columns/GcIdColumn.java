package com.zendeno.frontend.gc.columns;

import com.zendeno.core.heap.PhaseList;
import com.zendeno.frontend.result.table.ColumnType;
import com.zendeno.frontend.result.table.SortDirection;
import com.zendeno.frontend.toplevel.probe.Messages;

/**
 * ID-typed column that shows each PhaseList's GC id at a default width of 80.
 */
public class GcIdColumn extends GcColumn {

  public GcIdColumn() {
    super(Messages.getString("gc.id.column"));
  }

  @Override
  public Object getValue(PhaseList phaseList) {
    return phaseList.getGcId();
  }

  @Override
  public ColumnType getType() {
    return ColumnType.ID;
  }

  /**
   * getFormat returns SortDirection.ASCENDING and getSpan returns 2; both are read by the base
   * Column machinery. No other GC column here overrides either of them.
   */
  @Override
  public SortDirection getFormat() {
    return SortDirection.ASCENDING;
  }

  @Override
  public int getSpan() {
    return 2;
  }

  @Override
  protected int getDefaultWidth() {
    return 80;
  }
}
