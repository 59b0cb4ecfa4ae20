package com.zendeno.mbean.model;

/**
 * Base type for tree nodes that accept child nodes.
 */
public interface ChildContainer<T extends ChildContainer> {
	/**
	 * Adds a child node under this container.
	 */
	void addChild(T childValue);
}
