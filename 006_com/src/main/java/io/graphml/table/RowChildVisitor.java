/*
 * Reads the child elements of one Row element into the given row. An Insets child replaces the
 * row's insets, and a Rows child is passed back to the owning serializer so that nested rows are
 * read recursively into this row.
 */
package io.graphml.table;

import b.e.b.input.ReadHelper;
import app.sort.RowItem;

import org.w3c.dom.Node;

/**
 * Auxiliary visitor implementation for the TableSerializer Row element.
 *
 * @see TableSerializer#readRow(RowItem, Node, ReadHelper)
 */
class RowChildVisitor implements ChildElementVisitor {
  private final RowItem row;
  private final ReadHelper context;
  private final TableSerializer owner;

  RowChildVisitor(TableSerializer owner, RowItem row, ReadHelper context) {
    this.owner = owner;
    this.row = row;
    this.context = context;
  }

  public boolean visit(Node localName) {
    String name = localName.getLocalName();
    if ("Insets".equals(name)) {
      row.setInsets(TableSerializer.readInsets(localName));
      if (NodeRealizerSerializer.useUMLOverhead == 0) return true;
    }
    if ("Rows".equals(name)) {
      TableSerializer.delegateReadRows(owner, row, localName, context);
    }
    return true;
  }
}
