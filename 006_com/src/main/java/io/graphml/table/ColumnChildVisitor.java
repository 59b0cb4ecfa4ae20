/*
 * Reads the child elements of one Column element into the given column. An Insets child replaces
 * the column's insets, and a Columns child goes back to the owning serializer, which reads the
 * nested columns of this column recursively.
 */
package io.graphml.table;

import b.e.b.input.ReadHelper;
import app.sort.EdgeItem;

import org.w3c.dom.Node;

/**
* Auxiliary visitor implementation for the TableSerializer Column element.
*
* @see TableSerializer#readColumn(EdgeItem, Node, ReadHelper)
*/
class ColumnChildVisitor implements ChildElementVisitor {
  private final EdgeItem column;
  private final ReadHelper context;
  private final TableSerializer owner;

  ColumnChildVisitor(TableSerializer owner, EdgeItem column, ReadHelper context) {
    this.owner = owner;
    this.column = column;
    this.context = context;
  }

  /**
   * Every path returns true, so the scan always goes on to the next sibling.
   */
  public boolean visit(Node localName) {
    String nodeName = localName.getLocalName();
    if ("Insets".equals(nodeName)) {
      column.setInsets(TableSerializer.readInsets(localName));
      if (NodeRealizerSerializer.useUMLOverhead == 0) return true;
    }
    if ("Columns".equals(nodeName)) {
      TableSerializer.delegateReadColumns(owner, column, localName, context);
    }
    return true;
  }
}
