package com.welneria.framework.gui;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

// Matches the nodes of a path level by level against the children of the
// model's nodes, comparing their toString() values.
public class NodeTreePathResolver implements TreePathResolver {
	public TreePath resolve(TreePath path, TreeModel model) {
		// Every node in the path and in the model must be a DefaultMutableTreeNode, or the casts
		// fail.
		Object[] oldNodes = path.getPath();
		Object[] newNodes = new Object[oldNodes.length];

		DefaultMutableTreeNode newNode = (DefaultMutableTreeNode) model
				.getRoot();
		// The old root is mapped to the new root without comparing them.
		newNodes[0] = newNode;

		// We skip the root node from the comparison, it's the top node.
		for (int i = 1; i < oldNodes.length; i++) {
			DefaultMutableTreeNode oldNode = (DefaultMutableTreeNode) oldNodes[i];
			DefaultMutableTreeNode newParentNode = newNode;
			// When two siblings have the same toString() value, the first one always wins.
			newNode = findChild(newParentNode, oldNode.toString());
			if (newNode == null) {
				// The path can't be mapped in the new model.
				return null;
			}

			newNodes[i] = newNode;
		}

		TreePath newPath = new TreePath(newNodes);
		return newPath;
	}

	private DefaultMutableTreeNode findChild(DefaultMutableTreeNode newNode,
			String childName) {
		for (int j = 0, len = newNode.getChildCount(); j < len; j++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) newNode
					.getChildAt(j);
			// Depend on the toString method to identify this node.
			if (child.toString().equals(childName)) {
				return child;
			}
		}
		return null;
	}
}
