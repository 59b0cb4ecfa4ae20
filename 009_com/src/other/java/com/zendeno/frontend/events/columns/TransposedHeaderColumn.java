/*
 * Header column for a transposed table: every row shows the same localized value label as text
 * under a localized header.
 */
package com.zendeno.frontend.events.columns;

import com.zendeno.core.heap.EventRecord;
import com.zendeno.frontend.result.table.ColumnType;
import com.zendeno.frontend.toplevel.probe.Messages;

public class TransposedHeaderColumn extends EventColumn {

  public TransposedHeaderColumn() {
    super(Messages.getString("transposed.header.column"));
  }

  @Override
  public Object getValue(EventRecord row) {
    return Messages.getString("value.column");
  }

  @Override
  public ColumnType getType() {
    return ColumnType.STRING;
  }
}
