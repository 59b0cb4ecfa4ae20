package io.graphml.table;

import java.util.HashMap;
import java.util.Map;

import app.sort.EdgeItem;
import app.sort.RowItem;

/**
 * Helper class for TableSerializer parsing.
 * Maps XML ids to the columns and rows they were read into.
 */
final class cv {
  /**
   * Keys are ids as read from the XML. Later entries with the same id replace earlier ones.
   */
  final Map columnMap;
  final Map rowMap;

  cv() {
    this.columnMap = new HashMap();
    this.rowMap = new HashMap();
  }
  void putColumn(String id, EdgeItem column) {
    columnMap.put(id, column);
  }
  EdgeItem getColumn(String id){
    return (EdgeItem) columnMap.get(id);
  }
  void putRow(String id, RowItem row) {
    rowMap.put(id, row);
  }
  RowItem getRow(String id){
    return (RowItem) rowMap.get(id);
  }
}
