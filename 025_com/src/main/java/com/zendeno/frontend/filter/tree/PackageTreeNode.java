package com.zendeno.frontend.filter.tree;

import com.zendeno.config.filter.ClassScope;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node holding a path segment as its user object and the class scope of the filter that ends
 * here, or null.
 */
public class PackageTreeNode extends DefaultMutableTreeNode {
	private ClassScope entry;
	
	public PackageTreeNode(Object key, ClassScope entry) {
		super(key);
		this.entry = entry;
	}

	public ClassScope getEntry() {
		return entry;
	}

	public void setEntry(ClassScope entry) {
		this.entry = entry;
	}
}
