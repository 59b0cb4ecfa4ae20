/*
 * Column showing one summed value from a record's aggregate, selected by the type number passed
 * in.
 */
package com.zendeno.frontend.events.columns;

import com.zendeno.core.heap.EventRecord;
import com.zendeno.frontend.result.table.ColumnType;
import com.zendeno.frontend.toplevel.probe.Messages;

public class SumColumn extends IndexedColumn {

  private int arg;

  public SumColumn(int stackIndex, String name, String arg, int type) {
    // The header puts the name before the arg text and the sum label. The int type, not the arg
    // string, selects which sum is read.
    super(stackIndex, name, arg + " " + Messages.getString("sum.column"));
    this.arg = type;
  }

  public Long getSum(EventRecord eventRecord) {
    return getTotalContribution(eventRecord);
  }

  @Override
  protected long getTotalContribution(EventRecord eventRecord) {
    return getStructure(eventRecord).getSum(arg);
  }

  @Override
  public ColumnType getType() {
    return ColumnType.INTEGER_NUMBER;
  }

  @Override
  public Object getValue(Object row) {
    return getSum((EventRecord)row);
  }
}
