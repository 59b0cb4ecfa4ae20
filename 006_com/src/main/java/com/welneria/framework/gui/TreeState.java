/*
 * Captures a tree's expanded paths and its first selected path, and reapplies them through a
 * TreePathResolver. Restoring expands first, then selects, then scrolls the saved selection into
 * view.
 */
package com.welneria.framework.gui;

import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class TreeState {
	private List expandedPaths;
	private TreePath selectedPath;

	public TreeState(JTree tree) {
		this(JTreeUtils.getExpandedPaths(tree), tree.getSelectionPath());
	}

	public TreeState(List expandedPaths, TreePath selectedPath) {
		this.expandedPaths = expandedPaths;
		this.selectedPath = selectedPath;
	}

	public List getExpandedPaths() {
		return expandedPaths;
	}

	public TreePath getSelectedPath() {
		return selectedPath;
	}

	public void restore(JTree tree, TreePathResolver resolver) {
		JTreeUtils.expandPaths(tree, expandedPaths, resolver);
		JTreeUtils.selectPath(tree, selectedPath, resolver);
		tree.scrollPathToVisible(selectedPath);
	}
}
