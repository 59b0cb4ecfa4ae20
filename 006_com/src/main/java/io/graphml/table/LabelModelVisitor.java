/*
 * Scans the children of a LabelModel element for the first ColumnNodeLabelModel or
 * RowNodeLabelModel element. It records that element's name and node in slot 0 of the owner's
 * shared arrays, and returning false ends the scan.
 */
package io.graphml.table;

import org.w3c.dom.Node;

/**
* Auxiliary visitor implementation for the NodeLabel.LabelModel element.
*
* @see NodeLabelChildVisitor
*/
class LabelModelVisitor implements ChildElementVisitor {
  private final NodeLabelChildVisitor owner;

  LabelModelVisitor(NodeLabelChildVisitor owner) {
    this.owner = owner;
  }

  public boolean visit(Node localName) {
    final String name = localName.getLocalName();
    if (!"ColumnNodeLabelModel".equals(name) && !"RowNodeLabelModel".equals(name)) {
      return true;
    }
    NodeLabelChildVisitor.getNames(owner)[0] = name;
    NodeLabelChildVisitor.getNodes(owner)[0] = localName;
    return false;
  }
}
