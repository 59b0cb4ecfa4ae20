/*
 * Comparison row for the CPU call tree that decides when the invocation count column of a row is
 * hidden.
 */
package com.zendeno.frontend.g.b.cpu;

import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.frontend.view.model.DiffNode;
import com.zendeno.frontend.comparison.views.model.tree.ComparisonRowContext;
import com.zendeno.frontend.comparison.tree.ComparisonRowNode;

public class CpuNodeFilter extends ComparisonRowNode {
    public CpuNodeFilter(DiffNode node, ComparisonRowContext context) {
        super(node, context);
    }

    @Override
    protected boolean hidesCount() {
        // The count is hidden when the tree has no invocation counts, or when isRunning holds.
        return !this.getTreeView().getComparisonTree().hasInvocationCounts() || this.isRunning();
    }

    private boolean isRunning() {
        // This is true for event snapshots whose selected thread status is anything other than
        // RUNNING; it requires the comparison tree to be a CpuTree.
        return this.isEventSnapshot() && ((CpuTree)this.getTreeView().getComparisonTree()).getThreadSelection().getThreadStatus() != CallTreeScope.RUNNING;
    }
}
