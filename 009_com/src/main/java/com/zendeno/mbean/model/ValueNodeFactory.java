package com.zendeno.mbean.model;

import javax.management.MBeanAttributeInfo;
import javax.management.openmbean.OpenType;

/**
 * Creates nodes for building a tree of values. T is the base type of the nodes that are created,
 * R is the root type.
 */
public interface ValueNodeFactory<T extends ChildContainer, R extends ChildContainer> {
	/**
	 * Creates the root; nodes from the other two methods are added below it or below each other.
	 */
	R createNode();

	T createAttributeNode(MBeanAttributeInfo info, Object value, OpenType openType);

	T createNamedNode(String name, Object value, OpenType openType);
}
