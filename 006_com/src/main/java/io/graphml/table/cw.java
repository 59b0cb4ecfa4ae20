package io.graphml.table;

import java.util.HashMap;
import java.util.Map;

import app.sort.EdgeItem;
import app.sort.RowItem;

/**
 * Helper class for TableSerializer serialization.
 * Maps columns and rows to IDs that are unique within the scope of the
 * serialization of one table node.
 */
final class cw {
  /**
   * Keys are the column and row objects themselves, looked up through their own equals and
   * hashCode.
   */
  final Map columnIds;
  final Map rowIds;

  cw() {
    this.columnIds = new HashMap();
    this.rowIds = new HashMap();
  }

  String columnId(EdgeItem columnRealizer) {
    String id = (String) columnIds.get(columnRealizer);
    if(id == null) {
      // Ids are numbered by insertion: the first column is column_0 and the third is column_2.
      // Repeated calls return the stored id.
      id = new StringBuffer().append("column_").append(Integer.toString(columnIds.size())).toString();
      columnIds.put(columnRealizer, id);
    }
    return id;
  }

  String rowId(RowItem rowRealizer) {
    String id = (String) rowIds.get(rowRealizer);
    if(id == null) {
      // Rows are numbered separately from columns, so row_0 and column_0 can exist together.
      id = new StringBuffer().append("row_").append(Integer.toString(rowIds.size())).toString();
      rowIds.put(rowRealizer, id);
    }
    return id;
  }
}
