/*
 * Tree node with a name and a class flag; the no-argument form, used for roots, has no user object
 * and a false flag.
 */
package com.welneria.framework.classfinder;

import javax.swing.tree.DefaultMutableTreeNode;

public class ClassTreeNode extends DefaultMutableTreeNode {
	private boolean classNode;
	
	public ClassTreeNode() {
	}

	public ClassTreeNode(String name, boolean classNode) {
		super(name);
		this.classNode = classNode;
	}

	public boolean isClassNode() {
		return classNode;
	}
}
