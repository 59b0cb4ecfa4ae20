/*
 * Allocation comparison that shows a differential allocation tree: label, identifier
 * AllocationTree, description, and an AllocationTree view built from the comparison data and view
 * settings. Unlike the hot spot variant it uses plain AggregationOptions, so its options step has
 * no hot spot control.
 */
package com.zendeno.frontend.comparison.memory;

import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.snapshots.comparison.AbstractComparisonView;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;
import com.zendeno.frontend.allocation.AllocationTree;

public class AllocationTreeComparison extends AllocationComparison {
    public static final String ALLOCATION_TREE = "AllocationTree";

    public AllocationTreeComparison(MemoryComparisonWizard wizard) {
        super(wizard);
    }

    @Override
    public String getLabel() {
        return SnapshotMessages.getString("allocation.tree.comparison.label");
    }

    @Override
    public String getId() {
        return ALLOCATION_TREE;
    }

    @Override
    public String getDescription() {
        return SnapshotMessages.getText("comparison.allocation.calltree", "Calculates a differential allocation tree of two snapshots Use this comparison to analyze allocations of a selected class or package in detail.");
    }

    @Override
    protected AbstractComparisonView createView(ComparisonData data) {
        return new AllocationTree(data, getViewSettings());
    }

    @Override
    protected AggregationOptions createOptions() {
        // Called from the inherited addSteps before the step list is filled.
        return new AggregationOptions(this);
    }
}
