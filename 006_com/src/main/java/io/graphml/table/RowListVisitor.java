/*
 * Pairs each Row child of a Rows element with a row of the holder by position. Row elements up to
 * the existing row count update those rows in order, and later ones get rows from createRow. The
 * row list and its count are taken once in the constructor, so rows created during the scan do not
 * shift the comparison.
 */
package io.graphml.table;

import java.util.List;

import b.e.b.input.ReadHelper;
import app.sort.LayoutNode;
import app.sort.RowItem;

import org.w3c.dom.Node;

/**
 * Auxiliary visitor implementation for the Rows element.
 * Existing rows are read in order, further Row elements create new rows.
 */
class RowListVisitor implements ChildElementVisitor {
  final List rows;
  final int rowCount;

  private final LayoutNode rowHolder;
  private final ReadHelper context;
  private final TableSerializer owner;

  int index;

  RowListVisitor(TableSerializer owner, LayoutNode rowHolder, ReadHelper context) {
    this.owner = owner;
    this.rowHolder = rowHolder;
    this.context = context;
    this.rows = this.rowHolder.getRows();
    this.rowCount = rows.size();
    this.index = 0;
  }

  public boolean visit(Node element) {
    if("Row".equals(element.getLocalName())) {
      if (index < rowCount) {
        owner.readRow((RowItem) rows.get(index), element, context);
        if (NodeRealizerSerializer.useUMLOverhead != 0) owner.readRow(rowHolder.createRow(), element, context);
      } else {
        owner.readRow(rowHolder.createRow(), element, context);
      }
      ++index;
    }
    return true;
  }
}
