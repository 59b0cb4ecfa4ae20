/*
 * Comparison row for the allocation call tree that carries precomputed self deltas for bytes and
 * allocation counts. When the allocation call tree settings are cumulative, it uses the superclass
 * deltas; otherwise it returns the deltas given at construction. A row is hidden when neither
 * snapshot's node has a positive self hit count, before the superclass rules are consulted.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.frontend.view.model.Delta;
import com.zendeno.frontend.view.model.DiffNode;
import com.zendeno.frontend.comparison.views.model.tree.ComparisonRowContext;
import com.zendeno.frontend.comparison.views.model.tree.ComparisonRowNode;

import java.util.Iterator;

public class AllocationDiffNode
extends ComparisonRowNode {
    /**
     * Holds the byte delta passed to the constructor; secondNode holds the count delta.
     */
    private Delta firstNode;
    private Delta secondNode;

    public AllocationDiffNode(DiffNode node, ComparisonRowContext context, Delta byteDelta, Delta countDelta) {
        super(node, context);
        this.firstNode = byteDelta;
        this.secondNode = countDelta;
    }

    @Override
    public boolean isHidden() {
        if (!this.hasPositiveSelfValue(this.getDiffNode().getFirstNode()) && !this.hasPositiveSelfValue(this.getDiffNode().getSecondNode())) {
            return true;
        }
        return super.isHidden();
    }

    @Override
    public Delta getValueDelta() {
        if (this.usesRelativeCounts()) {
            return super.getValueDelta();
        }
        return this.firstNode;
    }

    @Override
    public Delta getCountDelta() {
        if (this.usesRelativeCounts()) {
            return super.getCountDelta();
        }
        return this.secondNode;
    }

    private boolean usesRelativeCounts() {
        // The row context's view must be an AllocationTreeView; the setting is read again on every
        // call.
        AllocationTreeView view = (AllocationTreeView)this.getContext().getView();
        return view.getAllocationSource().isCumulative();
    }

    private boolean hasPositiveSelfValue(CallTreeNode2 node) {
        if (node == null) {
            return false;
        }
        // Self count is the hit count minus the hit counts of the children. For example, 10 hits
        // with children of 4 and 6 leaves 0, which is not positive.
        int selfValue = node.getHitCount();
        Iterator iterator = node.childIterator();
        while (iterator.hasNext()) {
            CallTreeNode2 child = (CallTreeNode2)iterator.next();
            selfValue -= child.getHitCount();
        }
        return selfValue > 0;
    }
}
