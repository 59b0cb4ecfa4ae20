package com.zendeno.api.platform.util;

import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.api.platform.structures.Payload;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.connection.ProfilerConnection;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.util.TreeVisitor;

import java.util.Iterator;

/**
 * Utility class to help with outputting the call tree in a readable format
 */
public abstract class TreePrinter {

    private TreePrinter() { }

    /**
     * Returns an indented tree, containing class, method, or field information
     * for each node, and the associated payload. The node's value is printed in parentheses
     * @param connection the connection on which the tree was retrieved
     * @param rootNode the root node of the tree to print
     * @return an indented tree, containing class, method, or field information
     * for each node, and the associated payload
     */
    public static String getIndentedTree(Connection connection, Tree rootNode) {
        StringBuffer buf = new StringBuffer();
        ((CallTreeNode2) rootNode).accept(new TreeVisitor<CallTreeNode2>() {
            private int indentation = 0;

            @Override
            public boolean preVisit(CallTreeNode2 node) {
                // Each level is indented 3 more spaces. preVisit adds 3 and postVisit removes 3,
                // so the pair must stay balanced.
                buf.append(" ".repeat(indentation));
                Descriptor descriptor = ((ProfilerConnection) connection).getDescriptor(node.getDescriptorId());
                // A node whose descriptor is unknown on this connection is printed as "***".
                if (descriptor == null) {
                    buf.append("***");
                } else {
                    buf.append(descriptor.getDescription());
                }
                // Line numbers of 0 or below mean none and are left out.
                if (node.getLineNumber() > 0) {
                    buf.append(" (line: ");
                    buf.append(node.getLineNumber());
                    buf.append(")");
                }
                buf.append(": ");
                buf.append(node.getValue());
                // Output format: description, optional line, ": value (hitCount)".
                buf.append(" (").append(node.getHitCount()).append(")");
                printPayload(buf, indentation, node);
                buf.append("\n");
                indentation += 3;
                return true;
            }

            @Override
            public void postVisit(CallTreeNode2 o) {
                indentation -= 3;
            }
        });
        return buf.toString();
    }

    private static void printPayload(StringBuffer buf, int indentation, Tree callTreeNode) {
        Iterator payloadIterator = callTreeNode.getPayloadIterator();
        while (payloadIterator.hasNext()) {
            Payload payload = (Payload) payloadIterator.next();
            buf.append("\n");
            // Payload lines are indented 3 spaces past their node, at the same depth as the node's
            // children.
            buf.append(" ".repeat(indentation + 3));
            buf.append(payload.getDescription()).
                    append(" (type: ").
                    append(payload.getType()).
                    append(")");
        }
    }
}
