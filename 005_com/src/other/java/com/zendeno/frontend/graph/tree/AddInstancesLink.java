/*
 * Hyperlink that offers to load more rows and holds the tree node it applies to, or null for
 * top-level instances. The label says all remaining when the remainder fits in one batch, as with
 * 5 left and a batch of 20, and otherwise offers the next batchSize. Instance wording is used for
 * a null node and reference wording for any other.
 */
package com.zendeno.frontend.graph.tree;

import com.welneria.framework.gui.hyperlink.StyledLabelHyperlink;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

public class AddInstancesLink extends StyledLabelHyperlink {

    private TreeNodeBase node;

    public static AddInstancesLink create(int remaining, int batchSize, TreeNodeBase node) {
        return new AddInstancesLink(buildLabel(remaining, batchSize, node), node);
    }

    private static String buildLabel(int remaining, int batchSize, TreeNodeBase node) {
        if (remaining <= batchSize) {
            if (node == null) {
                return HeapWalkerMessages.getString("add.all.remaining.instances.link.label");
            }
            return HeapWalkerMessages.getString("add.all.remaining.references.link.label");
        }
        if (node == null) {
            return HeapWalkerMessages.getString("add.next.0.instances.link.label", batchSize);
        }
        return HeapWalkerMessages.getString("add.next.0.references.link.label", batchSize);
    }

    public AddInstancesLink(String label, TreeNodeBase node) {
        super(label);
        this.node = node;
    }

    public TreeNodeBase getNode() {
        return node;
    }

}
