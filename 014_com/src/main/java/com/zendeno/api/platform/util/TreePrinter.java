/*
 * Renders a call or allocation tree as indented text by walking it depth-first with a visitor.
 * Each node becomes one line with its descriptor's description, an optional line number, its value
 * and its sample count, followed by its payloads one level deeper. Indentation grows by three
 * spaces per level. The tree must be a CallTreeNode and the connection an AgentConnection, since
 * both are cast.
 */
package com.zendeno.api.platform.util;

import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.api.platform.structures.Payload;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.connection.AgentConnection;
import com.zendeno.core.util.TreeVisitor;

import java.util.Iterator;

/**
 * Utility class to print trees.
 */
public abstract class TreePrinter {
    private TreePrinter() {
    }

    /**
     * Returns a text representation of a call tree or allocation tree.
     *
     * @param connection connection the tree was retrieved from
     * @param result     call tree or allocation tree to print
     */
    public static String getIndentedTree(final Connection connection, Tree result) {
        final StringBuffer buffer = new StringBuffer();

        ((CallTreeNode) result).accept(new TreeVisitor<CallTreeNode>() {
            // Raised by three in preVisit and lowered by three in postVisit, so it holds three
            // spaces per level of the current depth.
            private int indent = 0;

            @Override
            public boolean preVisit(CallTreeNode node) {
                for (int i = 0; i < indent; i++) {
                    buffer.append(" ");
                }
                if (node == null) {
                    buffer.append("***");
                } else {
                    // A node id without a descriptor prints as *** rather than failing.
                    Descriptor leaf = ((AgentConnection) connection).getDescriptor(node.getNodeId());
                    if (leaf == null) {
                        buffer.append("***");
                    } else {
                        buffer.append(leaf.getDescription());
                    }
                    if (node.getLineNumber() > 0) {
                        // Line number available:
                        buffer.append(" (line: ");
                        buffer.append(node.getLineNumber());
                        buffer.append(")");
                    }
                    buffer.append(": ");
                    buffer.append(node.getValue());
                    buffer.append(" (").append(node.getSampleCount()).append(")");
                    printPayload(buffer, indent, node);
                }
                buffer.append("\n");
                indent += 3;
                return true;
            }

            @Override
            public void postVisit(CallTreeNode node) {
                indent -= 3;
            }
        });
        return buffer.toString();
    }

    private static void printPayload(StringBuffer result, int nIndent, Tree boxedTree) {
        Iterator it = boxedTree.getPayloadIterator();
        while (it.hasNext()) {
            Payload payload = (Payload) it.next();

            result.append("\n");
            // Each payload opens with a newline and sits three spaces deeper than its node;
            // preVisit then appends the closing newline after the last payload.
            for (int i = 0; i < nIndent + 3; i++) {
                result.append(" ");
            }

            String description = payload.getDescription();
            result.append(description).append(" (type: ").append(payload.getType()).append(")");
        }
    }
}
