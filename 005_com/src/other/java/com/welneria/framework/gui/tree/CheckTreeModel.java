/*
 * A tree model holding the tree and the modified listener that check nodes reach through it.
 * setTree must be called before any node's state changes, because nodes use the tree without a
 * null check.
 */
package com.welneria.framework.gui.tree;

import com.welneria.framework.gui.quicksearch.QuickSearchJTree;
import com.welneria.framework.listener.ModifiedListener;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class CheckTreeModel extends DefaultTreeModel {
	private QuickSearchJTree tree;
	private ModifiedListener listener;

	public CheckTreeModel(TreeNode root, ModifiedListener modifiedListener) {
		super(root);
		listener = modifiedListener;
	}

	public QuickSearchJTree getTree() {
		return tree;
	}
	public void setTree(QuickSearchJTree tree) {
		this.tree = tree;
	}
	public ModifiedListener getListener() {
		return listener;
	}
	public boolean isCheckable() {
		return true;
	}
}
