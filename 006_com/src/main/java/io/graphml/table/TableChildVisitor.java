/*
 * Reads the children of a Table element. DefaultColumnInsets and DefaultRowInsets go into slots 0
 * and 1 of the caller's array rather than onto the table, so readTableAttributes can apply them
 * after the scan. Insets, Columns and Rows are applied to the table's group, and the last two
 * recurse through the owning serializer.
 */
package io.graphml.table;

import b.e.b.input.ReadHelper;
import b.geometry.Bounds;
import app.sort.c;

import org.w3c.dom.Node;

/**
 * Auxiliary visitor implementation for the TableSerializer Table element.
 *
 * @see TableSerializer#readTableAttributes(c, Node, ReadHelper)
 */
class TableChildVisitor implements ChildElementVisitor {
  /**
   * Shared with readTableAttributes: slot 0 holds the column defaults and slot 1 the row defaults.
   * Each slot keeps its prior value when its element is absent.
   */
  private final Bounds[] defaultInsets;
  private final c nr;
  private final ReadHelper context;
  private final TableSerializer owner;

  TableChildVisitor(TableSerializer owner, Bounds[] defaultInsets, c nr, ReadHelper context) {
    this.owner = owner;
    this.defaultInsets = defaultInsets;
    this.nr = nr;
    this.context = context;
  }

  public boolean visit(Node node) {
    final String localName = node.getLocalName();
    if("DefaultColumnInsets".equals(localName)) {
      defaultInsets[0] = TableSerializer.readInsets(node);
      if (NodeRealizerSerializer.useUMLOverhead == 0) return true;
    }
    if("DefaultRowInsets".equals(localName)) {
      defaultInsets[1] = TableSerializer.readInsets(node);
      if (NodeRealizerSerializer.useUMLOverhead == 0) return true;
    }
    if("Insets".equals(localName)) {
      nr.getGroup().setInsets(TableSerializer.readInsets(node));
      if (NodeRealizerSerializer.useUMLOverhead == 0) return true;
    }
    if("Columns".equals(localName)) {
      TableSerializer.delegateReadColumns(owner, nr.getGroup(), node, context);
      if (NodeRealizerSerializer.useUMLOverhead == 0) return true;
    }
    if("Rows".equals(localName)) {
      TableSerializer.delegateReadRows(owner, nr.getGroup(), node, context);
    }
    return true;
  }
}
