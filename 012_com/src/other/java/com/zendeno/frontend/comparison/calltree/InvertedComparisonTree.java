/*
 * Comparison tree node for call trees that reports the fixed name "inv." and otherwise keeps the
 * behaviour of ProfileNode.
 */
package com.zendeno.frontend.comparison.calltree;

import com.zendeno.frontend.comparison.model.ComparisonTreeNode;
import com.zendeno.frontend.calltree.node.ProfileNode;
import com.zendeno.frontend.comparison.view.model.calltree.ProfileTreeModel;

public class InvertedComparisonTree extends ProfileNode {
    public InvertedComparisonTree(ComparisonTreeNode node, ProfileTreeModel model) {
        super(node, model);
    }

    protected String getName() {
        return "inv.";
    }
}
