/*
 * A tree node that holds a display key as its user object, plus a replaceable filter type that
 * FilterTreeDialog leaves null on new intermediate package nodes.
 */
package com.zendeno.frontend.filter.tree;

import com.zendeno.config.filter.FilterType;

import javax.swing.tree.DefaultMutableTreeNode;

public class PackageTreeNode extends DefaultMutableTreeNode {
	private FilterType entry;
	
	public PackageTreeNode(Object key, FilterType entry) {
		super(key);
		this.entry = entry;
	}

	public FilterType getEntry() {
		return entry;
	}

	public void setEntry(FilterType entry) {
		this.entry = entry;
	}
}
