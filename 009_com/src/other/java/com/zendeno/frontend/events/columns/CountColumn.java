/*
 * Column showing the event count stored in a record's aggregate at the column's index. The same
 * count also serves as the record's total contribution.
 */
package com.zendeno.frontend.events.columns;

import com.zendeno.agent.probe.structures.aggregate.EventAggregate;
import com.zendeno.core.heap.EventRecord;
import com.zendeno.frontend.result.table.ColumnType;
import com.zendeno.frontend.toplevel.probe.Messages;

public class CountColumn extends IndexedColumn {

  public CountColumn(int stackIndex, String arg) {
    super(stackIndex, arg, Messages.getString("count.column"));
  }

  public Long getCount(EventRecord eventRecord) {
    return readCount(eventRecord);
  }

  @Override
  protected long getTotalContribution(EventRecord eventRecord) {
    return readCount(eventRecord);
  }

  private long readCount(EventRecord eventRecord) {
    EventAggregate structure = getStructure(eventRecord);
    return structure.getCount();
  }

  @Override
  public ColumnType getType() {
    return ColumnType.INTEGER_NUMBER;
  }

  /**
   * Rows are cast to EventRecord, so any other row type throws ClassCastException.
   */
  @Override
  public Object getValue(Object row) {
    return getCount((EventRecord)row);
  }
}
