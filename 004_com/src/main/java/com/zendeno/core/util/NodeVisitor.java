package com.zendeno.core.util;

/**
 * Visitor of a tree of nodes of type T: the nodes call preVisit, then visit their children, then
 * call postVisit.
 */
public interface NodeVisitor<T>
{
	/**
	 * Returns whether traversal should continue into the node.
	 */
	boolean preVisit(T node);

	void postVisit(T node);

	/**
	 * Once true, the rest of the tree is skipped.
	 */
	boolean isDone();

	/**
	 * Returns whether the node, once visited, is to be removed from its parent.
	 */
	boolean postVisitShouldRemove(T node);
}
