/*
 * Renders a tree as indented text: each visited node writes its value on its own line, indented
 * three spaces more than its parent, and leaving the node restores the parent's indent.
 */
package com.zendeno.core.util;

import com.zendeno.core.model.TreeNode2;

public class TreeDumpVisitor extends TreeVisitor {
	private StringBuffer buffer = new StringBuffer();
	private int depth = 0;

	public boolean enterNode(TreeNode2 node) {
		buffer.append(" ".repeat(depth));
		buffer.append(node.getValue());
		buffer.append("\n");
		depth += 3;
		return true;
	}

	public void leaveNode(TreeNode2 node) {
		depth -= 3;
	}

	public String getText() {
		return buffer.toString();
	}

	@Override
	public void postVisit(Object node) {
		leaveNode((TreeNode2)node);
	}

	@Override
	public boolean preVisit(Object node) {
		return enterNode((TreeNode2)node);
	}

}
