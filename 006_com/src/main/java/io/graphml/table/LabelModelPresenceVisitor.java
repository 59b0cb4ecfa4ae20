package io.graphml.table;

import org.w3c.dom.Node;

/**
* Auxiliary visitor that records whether a column or row node label model
* element is present.
*/
class LabelModelPresenceVisitor implements ChildElementVisitor {
  /**
   * Only index 0 is set, and it is never reset to false here.
   */
  private final boolean[] found;
  LabelModelPresenceVisitor(boolean[] found) {
    this.found = found;
  }

  public boolean visit(Node labelModelContainerElement) {
    final String localName = labelModelContainerElement.getLocalName();
    if (!"ColumnNodeLabelModel".equals(localName) && !"RowNodeLabelModel".equals(localName)) {
      return true;
    }
    // Stops at the first match, since presence is all that matters.
    found[0] = true;
    return false;
  }
}
