/*
 * Frozen text column that shows each event record's description, with a wide default width of 400
 * and a row factor of -1.
 */
package com.zendeno.frontend.events.columns;

import com.zendeno.core.heap.EventRecord;
import com.zendeno.frontend.d.b.grid.ColumnType;

public class StringColumn extends EventColumn {

  public StringColumn(String name) {
    super(name);
    setFrozen(true);
  }

  @Override
  public Object getValue(EventRecord row) {
    return row.getDescription();
  }

  @Override
  public ColumnType getType() {
    return ColumnType.STRING;
  }

  @Override
  public int getDefaultWidth() {
    return 400;
  }

  @Override
  protected int getRowFactor() {
    return -1;
  }
}
