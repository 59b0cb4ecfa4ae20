/*
 * Exposes one probe-defined value of an event record as a column. The position passed in selects
 * which record value is read, while the descriptor supplies the header, frozen state, tooltip,
 * value type and row factor.
 */
package com.zendeno.frontend.events.columns;

import com.zendeno.agent.probe.structures.ColumnDescriptor;
import com.zendeno.core.heap.EventRecord;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.toplevel.probe.support.ColumnTypes;

public class ProbeColumn extends EventColumn {

  private int index;
  private ColumnDescriptor column;

  public ProbeColumn(int index, ColumnDescriptor column) {
    super(column.getName());
    this.index = index;
    this.column = column;
    setFrozen(column.isFrozen());
    if (!column.getDescription().isEmpty()) {
      setTooltip(column.getDescription());
    }
    // shouldInit returns false here, and init is called only once the index and descriptor fields
    // are set.
    init();
  }

  @Override
  protected boolean shouldInit() {
    return false;
  }

  @Override
  public Object getValue(EventRecord row) {
    return row.getValue(index);
  }

  @Override
  public ColumnType getType() {
    return ColumnTypes.of(column);
  }

  @Override
  protected int getDefaultWidth() {
    return 150;
  }

  @Override
  protected int getRowFactor() {
    // Frozen columns report -1 and all others 5.
    return column.isFrozen() ? -1 : 5;
  }
}
