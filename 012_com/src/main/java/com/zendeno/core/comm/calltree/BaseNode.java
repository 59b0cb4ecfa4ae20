/*
 * Base Swing tree node keeping its label as the user object; subclasses must supply a name.
 */
package com.zendeno.core.comm.calltree;

import javax.swing.tree.DefaultMutableTreeNode;

public abstract class BaseNode extends DefaultMutableTreeNode {
	public BaseNode(Object obj) {
		super(obj);
	}

	public abstract String getName();
}
