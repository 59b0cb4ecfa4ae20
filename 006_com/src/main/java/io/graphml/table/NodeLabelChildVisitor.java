package io.graphml.table;

import org.w3c.dom.Node;

/**
 * Auxiliary visitor implementation for the NodeLabel element.
 * Collects the label model element (index 0) and the model parameter element (index 1).
 *
 * @see NodeLabelReader
 */
class NodeLabelChildVisitor implements ChildElementVisitor {
  /**
   * Both arrays are filled in by the nested visitors. Index 0 holds the label model element and
   * index 1 the model parameter element. A slot stays as given when no matching element exists.
   */
  private final String[] names;
  private final Node[] nodes;
  private final NodeLabelReader owner;

  NodeLabelChildVisitor(NodeLabelReader	owner, String[] names, Node[] nodes) {
    this.owner = owner;
    this.names = names;
    this.nodes = nodes;
  }

  public boolean visit(Node localName) {
    String name = localName.getLocalName();
    if ("LabelModel".equals(name)) {
      // Each section is scanned on its own, and only the first recognized child counts.
      TableSerializer.visitChildren(localName, new LabelModelVisitor(this));
      if (NodeRealizerSerializer.useUMLOverhead == 0) return true;
    }
    if ("ModelParameter".equals(name)) {
      TableSerializer.visitChildren(localName, new LabelModelParameterVisitor(this));
    }
    return true;
  }
  static String[] getNames(NodeLabelChildVisitor visitor) {
    return visitor.names;
  }

  static Node[] getNodes(NodeLabelChildVisitor visitor) {
    return visitor.nodes;
  }
}
