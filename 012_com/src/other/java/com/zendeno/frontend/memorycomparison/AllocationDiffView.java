/*
 * Call-tree row for the allocation comparison that holds two value pairs supplied by its creator
 * and shows them, unless the cumulate setting is on, in which case the superclass values are used.
 */
package com.zendeno.frontend.memorycomparison;

import com.zendeno.core.model.CallTreeNode;
import com.zendeno.frontend.comparison.model.ComparisonTreeNode;
import com.zendeno.frontend.comparison.view.model.ValuePair;
import com.zendeno.frontend.calltree.node.ProfileNode;
import com.zendeno.frontend.table.SortableTableModel;

import java.util.Iterator;

public class AllocationDiffView extends ProfileNode {

	public AllocationDiffView(ComparisonTreeNode node, SortableTableModel owner, 
	        ValuePair timeStats, ValuePair countStats) {
		super(node, owner);
	    
	    firstValues = timeStats;
	    secondValues = countStats;
	}
	
	/**
	 * Parsed as (no unaccounted items on either side) || super.hasChanges(), so a node whose
	 * counts are fully covered by its children on both sides returns true.
	 */
	public boolean hasChanges() {
	    return !hasUnaccountedItems(getData().getFirstValue()) &&
	        !hasUnaccountedItems(getData().getSecondValue()) || super.hasChanges();
	}

	protected ValuePair getTimeStats() {
	    if (usesOwnValues())
	        return super.getTimeStats();

	    return firstValues;
	}
	
	protected ValuePair getCountStats() {
	    if (usesOwnValues())
	        return super.getCountStats();

	    return secondValues;
	}
	
	/**
	 * The cast holds only while the model's options are a ComparisonOptions, as CallTreeComparison
	 * creates them.
	 */
	private boolean usesOwnValues() {
	    return ((ComparisonOptions)getModel().getOptions()).getSettings().isCumulate();
	}
	
	// true if the node counts more than its children together
	private boolean hasUnaccountedItems(CallTreeNode.NodeData value) {
	    if (value == null)
	        return false;

	    // Example: a count of 10 with children of 4 and 3 leaves 3, so true; children of 6 and 4
	    // leave 0, so false. A null side gives false.
	    int childCount = value.getCount2();
	    Iterator it = value.getOwner().childIterator();
	    while(it.hasNext()) {
	        CallTreeNode child = (CallTreeNode)it.next();
	        childCount -= child.getData().getCount2();
	    }
	    return childCount > 0;
	}
	
	private ValuePair firstValues;
	private ValuePair secondValues;
	
	protected String getName() {
		return "alloc.";
	}

}
