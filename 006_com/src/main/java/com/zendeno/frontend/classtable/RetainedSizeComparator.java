/*
 * Sorts rows of the retained-size table: when column 3 is the sort column, it orders
 * HeapItemSummary rows by retained size, and any other column falls back to the base comparator.
 */
package com.zendeno.frontend.classtable;

import com.zendeno.core.model.HeapItemSummary;
import com.zendeno.frontend.i.a.table.RowComparator;

class RetainedSizeComparator
  extends RowComparator
{
  final RetainedSizeTableModel tableModel;
  
  RetainedSizeComparator(RetainedSizeTableModel owner)
  {
    super(owner);
    tableModel = owner;
  }
  
  @Override
  public int compare(Object row1, Object row2)
  {
    if (tableModel.getSortColumn() == 3) {
      // Multiplying by -1 flips the result: sizes 10 and 20 compare negative ascending and
      // positive descending.
      return compareLong(((HeapItemSummary)row1).getRetainedSize(), ((HeapItemSummary)row2).getRetainedSize()) * 
        (tableModel.isSortDescending() ? -1 : 1);
    }
    return super.compare(row1, row2);
  }
}
