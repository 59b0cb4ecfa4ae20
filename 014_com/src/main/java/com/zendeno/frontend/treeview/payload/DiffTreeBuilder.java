/*
 * Builds a DiffTreeModel by walking two call trees side by side, starting from the first and
 * second comparison contexts. At each level it computes difference entries, drops zero differences
 * unless settings keep them, and sorts the rest by value or percentage. It then wraps each entry
 * in a node from the subclass and recurses into the entry's pair of child nodes. Below the top
 * level, nodes whose class fails the host filter are left out, and their children attach to the
 * nearest kept ancestor.
 */
package com.zendeno.frontend.treeview.payload;

import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.frontend.comparison.treeview.ComparisonInfo;
import com.zendeno.frontend.f.b.aggregation.DiffView;
import com.zendeno.frontend.f.b.aggregation.TreeNodeInfo;
import com.zendeno.view.config.difference.CallTreeBaseSettings;
import com.zendeno.view.config.difference.DifferenceDisplayType;

import java.util.ArrayList;
import java.util.Comparator;

public abstract class DiffTreeBuilder extends DiffView {
	/**
	 * Sorts by primary difference descending, so the largest increases come first and the largest
	 * decreases last; ties go to compareNodes. Example: 5 and -3 give Long.compare(-3, 5) below
	 * zero, putting 5 first.
	 */
	private final static Comparator<TreeNodeInfo> valueOrder = (n1, n2) -> {
		int valueResult = Long.compare(n2.getPrimaryDelta().getDifference(), n1.getPrimaryDelta().getDifference());
		return compareNodes(valueResult, n1, n2);
	};

	/**
	 * Tie-break by class name, then method name, then signature; a null name at any stage ends the
	 * comparison as equal.
	 */
	private static int compareNodes(int valueResult, TreeNodeInfo n1, TreeNodeInfo n2) {
		if (valueResult != 0) {
			return valueResult;
		}

		String c1 = n1.getClassName(), c2 = n2.getClassName();
		if (c1 == null || c2 == null) {
			return 0;
		}

		int classDiff = c1.compareTo(c2);
		if (classDiff != 0) {
			return classDiff;
		}

		String m1 = n1.getMethodName(), m2 = n2.getMethodName();
		if (m1 == null || m2 == null) {
			return 0;
		}

		int methodDiff = m1.compareTo(m2);
		if (methodDiff != 0) {
			return methodDiff;
		}

		String s1 = n1.getSignature(), s2 = n2.getSignature();
		if (s1 == null || s2 == null) {
			return 0;
		}

		return s1.compareTo(s2);
	}

	/**
	 * Same ordering on the primary percentage, descending.
	 */
	private final static Comparator<TreeNodeInfo> percentOrder = (n1, n2) -> {
		int valueResult = Float.compare(n2.getPrimaryDelta().getPercent(), n1.getPrimaryDelta().getPercent());
		return compareNodes(valueResult, n1, n2);
	};

	protected DiffTreeBuilder(ComparisonInfo comparisonInfo, AnalysisHost host) {
		super(comparisonInfo, host);
	}

	public DiffTreeModel buildTree(AbstractDiffView view) {
		DiffTreeModel treeModel = new DiffTreeModel(view);

		// Without both contexts the model holds only its empty root.
		if (getFirstContext() != null && getSecondContext() != null) {
			addChildren(treeModel, (RootDiffNode) treeModel.getRoot(), adjustNode(getFirstContext().getNode()), adjustNode(getSecondContext().getNode()));
		}
		return treeModel;
	}

	protected CallTreeNode adjustNode(CallTreeNode callTreeNode) {
		return callTreeNode;
	}

	protected void addChildren(DiffTreeModel treeModel, DiffNode treeNode, CallTreeNode node1, CallTreeNode node2) {
		// Recursion ends when either side has no node.
		if (node1 == null || node2 == null) {
			return;
		}

		CallTreeBaseSettings baseSettings = treeModel.getView().getViewSettings();
		ArrayList<TreeNodeInfo> differences = buildDifferences(node1, node2, baseSettings.isShowDifference());
		if (!baseSettings.isShowZeroValues()) {
			differences.removeIf(e -> e.getPrimaryDelta().getDifference() == 0);
		}

		differences.sort(comparatorFor(baseSettings.getDifferenceDisplayType()));
		for (TreeNodeInfo entry : differences) {
			DiffNode diffTreeNode = createNode(entry, treeModel);
			ClassData nodeClass = diffTreeNode.getClassInfo();
			// A filtered-out node is not added; its parent takes its place in the recursion so its
			// children attach there. Direct children of the root are always added.
			if (nodeClass != null && isFilterEnabled() && !((AnalysisHost) getHost()).isFilterMatch(nodeClass.getClassName()) && !(treeNode instanceof RootDiffNode)) {
				diffTreeNode = treeNode;
			} else {
				treeNode.addChild(diffTreeNode);
			}
			addChildren(treeModel, diffTreeNode, entry.getPrimaryNode(), entry.getFallbackNode());
		}
	}

	protected boolean isFilterEnabled() {
		return true;
	}

	protected abstract DiffNode createNode(TreeNodeInfo entry, DiffTreeModel treeModel);

	private Comparator<TreeNodeInfo> comparatorFor(DifferenceDisplayType differenceDisplayType) {
		switch (differenceDisplayType) {
			case VALUES: return valueOrder;
			case PERCENTAGES: return percentOrder;
			default: throw new AssertionError(differenceDisplayType);
		}
	}
}
