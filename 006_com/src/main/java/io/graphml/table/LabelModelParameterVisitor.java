/*
 * Scans the children of a ModelParameter element for the first ColumnNodeLabelModelParameter or
 * RowNodeLabelModelParameter element. It stores that element's name and node in slot 1 of the
 * owner's shared arrays, and returning false ends the scan.
 */
package io.graphml.table;

import org.w3c.dom.Node;

/**
* Auxiliary visitor implementation for the NodeLabel.ModelParameter element.
*
* @see NodeLabelChildVisitor
*/
class LabelModelParameterVisitor implements ChildElementVisitor {
  private final NodeLabelChildVisitor owner;

  LabelModelParameterVisitor(NodeLabelChildVisitor owner) {
    this.owner = owner;
  }

  public boolean visit(Node localName) {
    final String name = localName.getLocalName();
    if (!"ColumnNodeLabelModelParameter".equals(name) && !"RowNodeLabelModelParameter".equals(name)) {
      return true;
    }
    NodeLabelChildVisitor.getNames(owner)[1] = name;
    NodeLabelChildVisitor.getNodes(owner)[1] = localName;
    return false;
  }
}
