package com.zendeno.core.analysis.aggregate.dominator;

import com.zendeno.core.e.aggregate.MergedTree;
import com.zendeno.core.e.aggregate.Node;
import com.zendeno.core.engine.DataPool;
import com.zendeno.core.model.frame.StackFrame;
import com.zendeno.core.util.filecollection.BlockStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Root of a dominator-from-root tree: its children are the outermost dominators of the set's
 * objects.
 */
class DominatorRootNode extends MergedTree implements DominatorNode {

	private Map<StackFrame, DominatorNodeImpl> childMap = new HashMap<>();

	DominatorRootNode(BlockStore store, DataPool group, MergeType type, boolean useRetainedSize) {
		super(store, group, type, false, useRetainedSize);
	}

	@Override
	public DominatorNode getOrAddChild(StackFrame frame) {
		return DominatorNodeImpl.getOrCreate(childMap, this, frame);
	}

	@Override
	public Collection<? extends DominatorNode> drainChildren() {
		Collection<DominatorNodeImpl> children = childMap.values();
		setChildren(new ArrayList<Node>(children));
		childMap = new HashMap<>();
		return children;
	}

	@Override
	public DominatorNode getSingleChild() {
		return (DominatorNode) getChildren().getFirst();
	}

	/**
	 * The root stands for the whole set and has no class of its own, so it never becomes
	 * recursive.
	 */
	@Override
	public DominatorNode toRecursive() {
		throw new UnsupportedOperationException("the root of a dominator tree cannot be recursive");
	}
}
