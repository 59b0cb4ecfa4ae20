package com.zendeno.api.platform.util;

import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.api.platform.structures.Payload;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.util.TreeVisitor;
import com.zendeno.core.data.CallNode;
import com.zendeno.core.comm.client.ServerConnection;

import java.util.Iterator;

/**
 * Utility class for printing trees. These methods can be useful for debugging
 * a tree that an API client has acquired. Each node is printed with the
 * description of its descriptor, its line number, its value and count, and
 * its payload.
 */
public abstract class TreePrinter {

  private TreePrinter() {
  }

  /**
   * Returns a representation of the tree provided that represent the tree in
   * an indented and human-readable format.
   * 
   * @param connection the connection that provides descriptors for method and object types
   * @param tree the tree value
   * @return a human-readable representation of the provided tree
   */
  public static String getIndentedTree(final Connection connection, Tree tree) {
    // Filled by the visitor below; the nested visitor can reach it only because it is final.
    final StringBuffer buffer = new StringBuffer();
    ((CallNode)tree).visit(new TreeVisitor() {

      // Number of spaces before the current node, raised by 3 per depth level in preVisit and
      // lowered in postVisit.
      private int indent = 0;

      /**
       * {@inheritDoc}
       * @see com.zendeno.core.util.TreeVisitor#preVisit(java.lang.Object)
       */
      public boolean preVisit(Object element) {
        for (int i = 0; i < indent; i++) {
          buffer.append(" ");
        }
        // A null element, or one without a descriptor id, is printed as "***" with no value or
        // payload.
        CallNode.NodeInfo nodeInfo = (CallNode.NodeInfo)element;
        if (nodeInfo != null && nodeInfo.getDescriptorId() != null) {
          Descriptor desc = ((ServerConnection)connection)
              .getDescriptor(nodeInfo.getDescriptorId());
          // A descriptor id the connection cannot resolve still prints the node, with "***" in
          // place of its description.
          if (desc == null) {
            buffer.append("***");
          } else {
            buffer.append(desc.getDescription());
          }
          int lineNumber = nodeInfo.getLineNumber();
          // Line numbers of zero or below are left out.
          if (lineNumber > 0) {
            buffer.append(" (line: ");
            buffer.append(lineNumber);
            buffer.append(")");
          }

          buffer.append(": ").append(nodeInfo.getValue());
          buffer.append(" (").append(nodeInfo.getCount()).append(")");

          printPayload(buffer, indent, nodeInfo.getNode());
        } else {
          buffer.append("***");
        }
        buffer.append("\n");
        // Must be undone in postVisit, or siblings after a subtree would print indented too deep.
        indent += 3;
        // Returning true lets the visit continue into the children.
        return true;
      }

      /**
       * {@inheritDoc}
       * @see com.zendeno.core.util.TreeVisitor#postVisit(java.lang.Object)
       */
      public void postVisit(Object element) {
        indent -= 3;
      }
    });
    return buffer.toString();
  }

  private static void printPayload(StringBuffer buffer, int indent, Tree node) {
    Iterator iterator = node.getPayloadIterator();
    while (iterator.hasNext()) {
      Payload payload = (Payload)iterator.next();
      buffer.append("\n");
      // Payload lines sit 3 spaces deeper than their node, at the same depth as its children; e.g.
      // a node at indent 6 prints its payloads at 9.
      for (int i = 0; i < indent + 3; i++) {
        buffer.append(" ");
      }
      buffer.append(payload.getDescription()).append(" (type: ")
        .append(payload.getType()).append(")");
    }
  }

}
