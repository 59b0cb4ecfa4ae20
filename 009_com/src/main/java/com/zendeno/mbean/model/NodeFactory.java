package com.zendeno.mbean.model;

/**
 * Creates nodes for building a tree of strings. T is the base type of the nodes that are created,
 * R is the root type where R is a subtype of T.
 */
public interface NodeFactory<T extends TreeNode2, R extends T> {
	R createRoot();

	/**
	 * Creates the node for the last segment of a path; fullPath is the complete path string.
	 */
	T createNode(String name, String fullPath);

	/**
	 * Creates a node for an intermediate path element.
	 */
	T createLeaf(String name);

	/**
	 * Returns the node label for the given name and value of a path segment.
	 */
	String labelFor(String name, String value);
}
