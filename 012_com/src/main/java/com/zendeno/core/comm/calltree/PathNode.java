/*
 * Tree node whose label is one segment of a dotted path, with getPathName rebuilding the full path
 * from the root down.
 */
package com.zendeno.core.comm.calltree;

import javax.swing.tree.TreeNode;

public class PathNode extends BaseNode {
	public PathNode() {
		super("");
	}

	public PathNode(String name) {
		super(name);
	}

	public String getName() {
		return (String) this.getUserObject();
	}

	/**
	 * Every node from the root to this one must be a PathNode, or the cast throws; a dot is
	 * appended only once the buffer holds text, so names a, b, c give a.b.c.
	 */
	public String getPathName() {
		StringBuffer b = new StringBuffer();
		TreeNode[] nodes = getPath();
		for (int i = 0, n = nodes.length; i < n; i++) {
			PathNode node = (PathNode) nodes[i];
			if (b.length() > 0) {
				b.append('.');
			}
			b.append(node.getName());
		}
		return b.toString();
	}
}
