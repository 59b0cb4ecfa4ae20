package com.zendeno.mbean.model;

import java.util.Comparator;
import java.util.List;

/**
 * Base type for tree nodes.
 */
public interface TreeNode2<T extends TreeNode2> extends ChildContainer<T> {
	String getName();

	/**
	 * Children in their current order, which sortChildren changes.
	 */
	List<T> getChildren();

	/**
	 * Sort children using the given Comparator.
	 */
	void sortChildren(Comparator<T> comparator);
}
