/*
 * Builds the comparison tree recursively. buildTree starts at the root with the call trees of both
 * datasets. addChildren compares the two trees one level at a time, drops unchanged entries unless
 * they are to be shown, and sorts what remains. It attaches a node for each entry before
 * descending into that entry's child trees. Subclasses choose the node type through createNode and
 * may add rows of their own by overriding addChildren. Matching, filtering and sort order come
 * from the metrics of the table's model.
 */
package com.zendeno.frontend.comparison.tree;

import com.zendeno.core.model.CallNodeData;
import com.zendeno.core.model.CallTreeData;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison.ui.ComparisonInfo;
import com.zendeno.frontend.comparison.ui.common.ComparisonBase;
import com.zendeno.frontend.comparison.ui.common.ComparisonEntry;
import com.zendeno.ui.settings.CalltreeSettings;
import com.zendeno.ui.settings.SortType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Builds {@link ComparisonTree} models from the call trees of the two compared snapshots.
 */
public abstract class ComparisonTreeBuilder extends ComparisonBase {
	// Sorts by descending difference value.
	private static final Comparator<ComparisonEntry> VALUES_COMPARATOR = new Comparator<ComparisonEntry>() {
		@Override
		public int compare(ComparisonEntry o1, ComparisonEntry o2) {
			// Subtracting o1 from o2 puts larger differences first; the sign is reduced to -1, 0
			// or 1 instead of casting the long result to int.
			long diff = o2.getDifference().getAmount() - o1.getDifference().getAmount();
			return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
		}
	};
	// Sorts by descending difference percentage.
	private static final Comparator<ComparisonEntry> PERCENTAGES_COMPARATOR = new Comparator<ComparisonEntry>() {
		@Override
		public int compare(ComparisonEntry o1, ComparisonEntry o2) {
			float diff = o2.getDifference().getPercentage() - o1.getDifference().getPercentage();
			return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
		}
	};

	protected ComparisonTreeBuilder(ComparisonInfo comparisonInfo, SnapshotComparisonFrame dataModel) {
		super(comparisonInfo, dataModel);
	}

	public ComparisonTree buildTree(ComparisonModel model) {
		ComparisonTree table = new ComparisonTree(model);
		// Without both datasets, the tree keeps only its root.
		if (getFirstData() != null && getSecondData() != null) {
			addChildren(table, (RootNode) table.getRoot(), getFirstData().getCallTree(), getSecondData().getCallTree());
		}
		return table;
	}

	protected void addChildren(ComparisonTree table, TreeNode2 parent, CallTreeData base1, CallTreeData base2) {
		// Recursion stops where either snapshot lacks a subtree.
		if (base1 == null || base2 == null) {
			return;
		}
		CalltreeSettings calltreeSettings = table.getModel().getMetrics();
		ArrayList<ComparisonEntry> children = compareTrees(base1, base2, calltreeSettings.getMatchMode());
		if (!calltreeSettings.isShowUnchanged()) {
			for (Iterator<ComparisonEntry> iterator = children.iterator(); iterator.hasNext(); ) {
				ComparisonEntry child = iterator.next();
				if (child.getDifference().getAmount() == 0) {
					iterator.remove();
				}
			}
		}
		SortType sortType = calltreeSettings.getSortType();
		// Each level is sorted on its own, so the order holds among siblings only.
		Collections.sort(children, comparatorFor(sortType));
		for (ComparisonEntry child : children) {
			TreeNode2 childNode = createNode(child, table);
			CallNodeData callNode = childNode.getCallNode();
			// Below the root, nodes that are not accepted are skipped and their children go to the parent.
			if (callNode != null && !getFrame().accepts(callNode.getKey()) && !(parent instanceof RootNode)) {
				// The rejected node is never attached and its subtree goes under the parent, so a
				// chain of rejected nodes collapses onto the nearest accepted ancestor.
				childNode = parent;
			} else {
				parent.addChild(childNode);
			}
			// The child trees of the matched entries are compared next; a side without an entry
			// yields null, which ends the recursion there.
			addChildren(table, childNode, unwrapBase(child.getFirstEntry()), unwrapBase(child.getSecondEntry()));
		}
	}

	protected abstract TreeNode2 createNode(ComparisonEntry child, ComparisonTree table);

	private Comparator<ComparisonEntry> comparatorFor(SortType sortType) {
		switch (sortType) {
		case VALUES:
			return VALUES_COMPARATOR;

		case PERCENTAGES:
			return PERCENTAGES_COMPARATOR;

		default:
			// Only VALUES and PERCENTAGES are handled; any other sort type fails here.
			throw new AssertionError(sortType);

		}
	}

	private CallTreeData unwrapBase(CallTreeData.CallTreeEntry base) {
		if (base == null) {
			return null;
		}
		return base.getChildTree();
	}

}
