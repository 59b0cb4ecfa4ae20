/*
 * Column showing each event record's id, with the ID column type, a default width of 80, a span of
 * 2 and summing enabled for its values.
 */
package com.zendeno.frontend.events.columns;

import com.zendeno.core.heap.EventRecord;
import com.zendeno.frontend.result.table.ColumnType;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;

public class IdColumn extends EventColumn {

  public IdColumn() {
    super(CommonViewsMessages.getString("id.column"));
  }

  @Override
  public Object getValue(EventRecord row) {
    return row.getId();
  }

  @Override
  public ColumnType getType() {
    return ColumnType.ID;
  }

  @Override
  public int getDefaultWidth() {
    return 80;
  }

  @Override
  public int getSpan() {
    return 2;
  }

  @Override
  public boolean isSummable() {
    return true;
  }
}
