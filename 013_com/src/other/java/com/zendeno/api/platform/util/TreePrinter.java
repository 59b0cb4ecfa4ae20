/*
 * Renders a tree as indented text, with one line per node and one further line per payload. A
 * visitor raises the indentation when it enters a node and lowers it when it leaves. The
 * Connection must be a BaseConnection and the Tree a TreeNode, because both are cast to those
 * types.
 */
package com.zendeno.api.platform.util;

import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.api.platform.structures.Payload;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.comm.connection.BaseConnection;
import com.zendeno.core.tree.TreeNode;
import com.zendeno.core.util.TreeVisitor;

import java.util.Iterator;

public abstract class TreePrinter {

  private TreePrinter() {

  }

  public static String getIndentedTree(Connection connection, Tree tree) {
    StringBuffer buffer = new StringBuffer();
    ((TreeNode) tree).traverse(new TreeVisitor<TreeNode>() {

      // Three spaces per level of depth: the root is at 0, its children at 3 and its grandchildren
      // at 6.
      private int indentation = 0;

      @Override
      public boolean preVisit(TreeNode treeNode) {
        buffer.append(" ".repeat(indentation));
        Descriptor descriptor = ((BaseConnection) connection).getDescriptor(treeNode.getDescriptorId());
        // A descriptor id with no known descriptor prints as *** instead of failing.
        if (descriptor == null) {
          buffer.append("***");
        } else {
          buffer.append(descriptor.getDescription());
        }
        // The line number is printed only when it is positive, so zero and negative values leave
        // it out.
        if (treeNode.getLineNumber() > 0) {
          buffer.append(" (line: ");
          buffer.append(treeNode.getLineNumber());
          buffer.append(")");
        }
        buffer.append(": ");
        buffer.append(treeNode.getValue());
        buffer.append(" (").append(treeNode.getSecondaryValue()).append(")");
        // Payload lines are indented 3 spaces more than their node, the same as a child node.
        printPayload(buffer, indentation, treeNode);
        buffer.append("\n");
        indentation += 3;
        return true;
      }

      @Override
      public void postVisit(TreeNode treeNode) {
        // Undoes the increment made in preVisit, so sibling nodes print at the same indentation.
        indentation -= 3;
      }
    });
    return buffer.toString();
  }

  private static void printPayload(StringBuffer buffer, int indentation, Tree treeNode) {
    Iterator payloadIterator = treeNode.getPayloadIterator();
    while (payloadIterator.hasNext()) {
      Payload payload = (Payload) payloadIterator.next();
      buffer.append("\n");
      buffer.append(" ".repeat(indentation + 3));
      buffer.append(payload.getDescription()).append(" (type: ").append(payload.getType()).append(")");
    }
  }
}
