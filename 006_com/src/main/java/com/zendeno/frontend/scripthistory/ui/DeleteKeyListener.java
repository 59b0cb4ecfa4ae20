/*
 * Lets the user delete history rows from the dialog's tree with the Delete key, then moves the
 * selection to a nearby node. It reads the dialog's selectedScript to protect that script's
 * signature node. Nodes are removed through the shared model from HistoryManager, which is the
 * same model the dialog displays, and the change reaches storage when the dialog saves on confirm
 * or cancel.
 */
package com.zendeno.frontend.scripthistory.ui;

import com.welneria.framework.gui.quicksearch.SearchableTree;
import com.welneria.framework.gui.tree2.CategoryNode;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

class DeleteKeyListener extends KeyAdapter
{
	final SearchableTree tree;
	final HistoryDialog dialog;
	
	DeleteKeyListener(HistoryDialog dialog, SearchableTree tree) {
		this.dialog = dialog;
		this.tree = tree;
	}
	
	@Override
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_DELETE) {
			TreePath selectionPath = tree.getSelectionPath();
			if (selectionPath == null) {
				return;
			}
			DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
			// The root has no parent and is never deleted.
			if (selectedNode.getParent() == null) {
				return;
			}
			// The signature node of the script being edited stays so the dialog can still select
			// it, while any other signature node is deleted together with its entries.
			if (selectedNode instanceof CategoryNode) {
				if (dialog.selectedScript != null && selectedNode.toString().equals(dialog.selectedScript.getSignature())) {
					return;
				}
			}
			// The replacement is picked before removal, while sibling links still exist: the next
			// sibling, else the previous sibling, else the preceding node in tree order such as
			// the parent, else the following node.
			DefaultMutableTreeNode newNode = selectedNode.getNextSibling();
			if (newNode == null) {
				newNode = selectedNode.getPreviousSibling();
			}
			if (newNode == null) {
				newNode = selectedNode.getPreviousNode();
			}
			if (newNode == null) {
				newNode = selectedNode.getNextNode();
			}
			HistoryManager.getInstance().removeNodeFromParent(selectedNode);
			if (newNode != null) {
				tree.setSelectionPath(new TreePath(newNode.getPath()));
			}
		}
	}
}
