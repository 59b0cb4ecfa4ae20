package com.zendeno.api.platform.util;

import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.api.platform.structures.Payload;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.connection.AgentConnection;
import com.zendeno.core.events.CallTree;
import com.zendeno.core.util.NoOpVisitor;

import java.util.Iterator;

/**
 * <p>A utility class to print trees to strings.</p>
 *
 */
public abstract class TreePrinter {

    private TreePrinter() {}

    /**
     * <p>Print the given tree into an indented text representation.</p>
     *
     * <p>This method may be a useful tool for debugging purposes.</p>
     *
     * @param connection the connection that obtained the tree (needed to resolve method IDs)
     * @param tree the tree to be printed
     * @return a string representation of <code>tree</code>
     */
    public static String getIndentedTree(final Connection connection, Tree tree) {
        // Written from the anonymous visitor, so it must be effectively final.
        final StringBuffer buffer = new StringBuffer();
        ((CallTree)tree).traverse(new NoOpVisitor<CallTree>() {

            // Grows by 3 per tree level; a node at depth 2 is prefixed with 6 spaces.
            private int indentation = 0;

            @Override
            public boolean preVisit(CallTree node) {
                for (int j=0; j<indentation; ++j) {
                    buffer.append(" ");
                }

                // Both casts assume the connection and tree come from the core implementation, and
                // any other type throws ClassCastException.
                Descriptor descriptor = ((AgentConnection) connection).getDescriptor(node.getMethodId());
                if (descriptor == null) {
                    // A method ID without a descriptor is printed as "***" instead of failing.
                    buffer.append("***");
                } else {
                    buffer.append(descriptor.getDescription());
                }

                // Line numbers of zero or below mean none is known, so the suffix is omitted.
                if (node.getLineNumber() > 0) {
                    buffer.append(" (line: ");
                    buffer.append(node.getLineNumber());
                    buffer.append(")");
                }
                buffer.append(": ");
                buffer.append(node.getValue());
                buffer.append(" (").append(node.getCallCount()).append(")");

                // Runs before the indentation increase, so payload lines sit 3 spaces deeper than
                // this node, aligned with its children.
                printPayload(buffer, indentation, node);

                buffer.append("\n");

                indentation += 3;

                return true;
            }

            @Override
            public void postVisit(CallTree node) {
                // Undoes the preVisit increase so that siblings share the same indentation.
                indentation -= 3;
            }
        });

        return buffer.toString();
    }

    private static void printPayload(StringBuffer buffer, int indentation, Tree node) {
        Iterator payloadIterator = node.getPayloadIterator();
        while (payloadIterator.hasNext()) {
            Payload payload = (Payload)payloadIterator.next();
            buffer.append("\n");
            // Indents 3 spaces beyond the owning node.
            for (int j=0; j<indentation + 3; ++j) {
                buffer.append(" ");
            }
            buffer.append(payload.getDescription()).append(" (type: ").append(payload.getType()).append(")");
        }
    }

}
