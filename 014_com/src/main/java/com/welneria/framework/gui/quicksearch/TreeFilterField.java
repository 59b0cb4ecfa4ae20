/*
 * Puts a filter text field over a JTree and switches the tree to the field's filtered display
 * model, matching leaves only and hiding parents the filter leaves empty. After each filter
 * change, a selection the filter hid is cleared. Nodes are then expanded, or for blank text
 * collapsed where the optional NodeFilter rejects them. Up and Down in the text field move focus
 * into the filtered tree.
 */
package com.welneria.framework.gui.quicksearch;

import com.welneria.framework.gui.IconLoader;
import com.jidesoft.tree.FilterableTreeModel;
import com.jidesoft.tree.QuickTreeFilterField;

import java.awt.Color;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Enumeration;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class TreeFilterField extends QuickTreeFilterField {
	private NodeFilter filter;

	public TreeFilterField(JTree tree, TreeModel model, NodeFilter filter) {
		super(model);
		this.filter = filter;
		setTree(tree);
		setIcon(IconLoader.searchIcon16);
		setHideEmptyParentNode(true);
		setMatchesLeafNodeOnly(true);
		setOpaque(true);
		setBackground(Color.WHITE);
		getTextField().addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				super.keyPressed(e);
				int keyCode = e.getKeyCode();
				// Arrow keys leave the field only when the filtered root has children; otherwise
				// focus stays in the field.
				if (keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_UP) {
					FilterableTreeModel dtm = getDisplayTreeModel();
					DefaultMutableTreeNode root = (DefaultMutableTreeNode) dtm.getRoot();
					if (dtm.getChildCount(dtm.getRoot()) > 0) {
						// With no selection the first leaf is revealed and selected; with one, the
						// same key event is re-sent to the tree so it moves the selection as if
						// typed there.
						if (tree.getSelectionPath() == null) {
							TreePath tp = findFirstLeaf(root, dtm);
							tree.expandPath(tp);
							tree.setSelectionPath(tp);
						} else {
							tree.dispatchEvent(e);
						}
						tree.requestFocus();
					}
				}
			}
		});
		// From here the tree shows the filtered model; the constructor's model is only the source
		// being filtered.
		tree.setModel(getDisplayTreeModel());
	}
	
	/**
	 * Follows child 0 of the filtered model at each level until a node has no children there, and
	 * builds the path from that node's own parent chain.
	 */
	private TreePath findFirstLeaf(DefaultMutableTreeNode node, FilterableTreeModel model) {
		if (model.getChildCount(node) > 0) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) model.getChild(node, 0);
			return findFirstLeaf(child, model);
		} else {
			TreePath tp = new TreePath(node.getPath());
			return tp;
		}
	}

	@Override
	public void applyFilter(String filterText) {
		super.applyFilter(filterText);
		JTree tree = getTree();
		TreePath selection = tree.getSelectionPath();
		if (isSelectionHidden(selection)) {
			tree.clearSelection();
		}
		if (filterText.trim().length() > 0) {
			expandMatches(true);
		} else {
			collapseNonMatches();
		}
	}
	
	/**
	 * Checks each parent and child pair along the path against the filtered model. For root/A/B,
	 * if B is no longer a child of A there, the index is -1 and the selection counts as hidden. A
	 * null selection is never hidden.
	 */
	private boolean isSelectionHidden(TreePath selection) {
		if (selection == null) return false;
		Object[] paths = selection.getPath();
		FilterableTreeModel dtm = getDisplayTreeModel();
		for (int i = 0; i < paths.length - 1; i++) {
			if (dtm.getIndexOfChild(paths[i], paths[i + 1]) == -1) {
				return true;
			}
		}
		return false;
	}
	
	public void expandMatches(boolean stopAtFirst) {
		JTree tree = getTree();
		Enumeration<?> en = 
				((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration();
		while (en.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) en.nextElement();
			// With stopAtFirst true every node's path is expanded; with false only the nodes the
			// filter accepts are expanded.
			if (stopAtFirst || accepts(node)) {
				tree.expandPath(new TreePath(node.getPath()));
			}
		}
	}
	
	public void collapseNonMatches() {
		JTree tree = getTree();
		TreePath selection = tree.getSelectionPath();
		Enumeration<?> en = 
				((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration();
		while (en.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) en.nextElement();
			TreePath path = new TreePath(node.getPath());
			if (node.getParent() == null) continue;
			// Strict ancestors of the selection are never collapsed, so the selected node stays
			// reachable; the root was skipped above.
			if (!isBelowSelection(path, selection)) {
				if (!accepts(node)) {
					tree.collapsePath(path);
				}
			}
		}
	}
	
	private boolean accepts(DefaultMutableTreeNode node) {
		return filter == null || filter.accept(node);
	}

	/**
	 * True only when path is a strict ancestor of selection; the selection itself and unrelated
	 * paths give false.
	 */
	private boolean isBelowSelection(TreePath path, TreePath selection) {
		if (selection == null) return false;
		if (path.equals(selection)) return false;
		return path.isDescendant(selection);
	}
	
	public static interface NodeFilter {
		boolean accept(DefaultMutableTreeNode node);
	}
}
