/*
 * Tree model for the call tree that starts from a new root node, takes the context's aggregation
 * level once, and keeps a list of path entries. Each entry is an ObjectLocation made from a node's
 * tree id and indent, taken from below the root down to that node. appendPath extends the stored
 * list, while pathEntriesOf builds a fresh one.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.calltree.legend.SummaryTreeModel;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreePath;

public class ThreadTreeModel extends SummaryTreeModel {
	private AggregationLevel aggregation;
	private List<ObjectLocation> pathEntries;

	public ThreadTreeModel(CallTreeContext context) {
		super(context);
		// Captured once here, so later changes to the context's level are not seen by
		// getAggregation.
		this.aggregation = context.getAggregationLevel();
		setRoot(new CallTreeNode(null, this));
	}

	public CallTreeContext getOwner() {
		return (CallTreeContext)getContext();
	}

	public AggregationLevel getAggregation() {
		return this.aggregation;
	}

	/**
	 * The other model's list object is shared, not copied; appendPath never changes it in place
	 * because buildPathEntries always returns a new list.
	 */
	public void copyFrom(ThreadTreeModel other) {
		this.pathEntries = other.pathEntries;
	}

	public void setPathEntries(List<ObjectLocation> pathEntries) {
		this.pathEntries = pathEntries;
	}

	public void appendPath(CallTreeNode node) {
		this.pathEntries = buildPathEntries(node, this.pathEntries);
	}

	public static List<ObjectLocation> pathEntriesOf(CallTreeNode node) {
		return buildPathEntries(node, null);
	}

	/**
	 * Returns a new list holding the given entries first, if any, then one entry per node on the
	 * path. For a node three levels under the root and a list of two entries, the path count is 4,
	 * the loop runs for i = 1..3, and the result has five entries.
	 */
	public static List<ObjectLocation> buildPathEntries(CallTreeNode node, List<ObjectLocation> list) {
		TreePath path = new TreePath(node.getPath());
		List<ObjectLocation> result = new ArrayList<>();

		if(list != null) {
			result.addAll(list);
		}

		// the root is skipped
		for(int i = 1, c = path.getPathCount(); i < c; ++i) {
			CallTreeNode pathNode = (CallTreeNode)path.getPathComponent(i);
			ObjectLocation location = new ObjectLocation(pathNode.getTree().getId(), pathNode.getIndent());
			result.add(location);
		}

		return result;
	}

	public List<ObjectLocation> getPathEntries() {
		return this.pathEntries;
	}

	public void clearPathEntries() {
		this.pathEntries = null;
	}

	@Override
	public StatisticsUnit getMode() {
		// Read from the context on each call, so it follows the context's current unit.
		return this.getOwner().getStatisticsUnit();
	}
}
