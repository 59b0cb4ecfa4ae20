package com.zendeno.core.analysis.aggregate.dominator;

import com.zendeno.core.heap2.ReferenceType;
import com.zendeno.core.model.frame.StackFrame;

import java.util.Collection;

/**
 * A node of the tree from the dominator roots down to the objects of a set, built one dominator
 * chain at a time.
 */
interface DominatorNode extends StackFrame {

	ReferenceType getType();

	/**
	 * The child with the key of the frame; it is created if there is none.
	 */
	DominatorNode getOrAddChild(StackFrame frame);

	/**
	 * Turns the collected children into the node's child list and returns them.
	 */
	Collection<? extends DominatorNode> drainChildren();

	DominatorNode getSingleChild();

	/**
	 * Puts a recursive node with the same key between this node and its children and returns it.
	 */
	DominatorNode toRecursive();

	boolean addInstance(int id);

	void addRoot(int id);

	boolean isMerged();
}
