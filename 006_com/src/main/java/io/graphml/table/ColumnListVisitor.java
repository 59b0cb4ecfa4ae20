/*
 * Pairs each Column child of a Columns element with a column of the holder by position. The first
 * Column elements update the columns that already exist, in list order, and any beyond that count
 * get columns from createColumn. The list and its size are captured once in the constructor, so
 * columns created during the scan do not change which elements count as existing.
 */
package io.graphml.table;

import java.util.List;

import b.e.b.input.ReadHelper;
import app.sort.EdgeItem;
import app.sort.EdgeParent;

import org.w3c.dom.Node;

/**
* Auxiliary visitor implementation for the Columns element.
* Existing columns are read in order, further Column elements create new columns.
*/
class ColumnListVisitor implements ChildElementVisitor {
  final List columns;
  final int columnCount;

  private final EdgeParent columnHolder;
  private final ReadHelper context;
  private final TableSerializer owner;
  int index;

  ColumnListVisitor(TableSerializer owner, EdgeParent columnHolder, ReadHelper context) {
    this.owner = owner;
    this.columnHolder = columnHolder;
    this.context = context;
    columns = this.columnHolder.getColumns();
    columnCount = columns.size();
    index = 0;
  }

  public boolean visit(Node element) {
    if("Column".equals(element.getLocalName())) {
      // Example: with two existing columns, the third Column element has index 2, fails this test
      // and gets a new column.
      if(index < columnCount) {
        owner.readColumn( (EdgeItem) columns.get(index), element, context);
        if (NodeRealizerSerializer.useUMLOverhead != 0)  owner.readColumn(columnHolder.createColumn(), element, context);
      } else {
        owner.readColumn(columnHolder.createColumn(), element, context);
      }
      ++index;
    }
    return true;
  }
}
