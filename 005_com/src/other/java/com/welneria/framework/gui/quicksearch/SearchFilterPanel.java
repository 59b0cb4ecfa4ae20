package com.welneria.framework.gui.quicksearch;

import com.welneria.framework.gui.FilterTreePanel;
import com.welneria.framework.gui.SwingUtils;
import com.jidesoft.tree.FilterableTreeModel;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Enumeration;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class SearchFilterPanel extends FilterTreePanel {
	private NodeFilter filter;

	/**
	 * Empty parent nodes are hidden and only leaves are matched. The tree is switched to the
	 * filtered display model only at the end of the constructor.
	 */
	public SearchFilterPanel(final JTree tree, TreeModel model, NodeFilter filter) {
		super(model);
		this.filter = filter;
		setTree(tree);
		setHideEmptyParentNode(true);
		setMatchesLeafNodeOnly(true);
		setBackground(SwingUtils.getControlBackgroundColor());
		getTextField().addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				super.keyPressed(e);
				int keyCode = e.getKeyCode();
				// Up and Down in the filter field move into the tree: with no selection the first
				// leaf is selected, otherwise the key event is passed on to the tree.
				if (keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_UP) {
					FilterableTreeModel model = getDisplayTreeModel();
					DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
					//Don't allow selection on an empty tree ...
					if (model.getChildCount(model.getRoot()) > 0) {
						if (tree.getSelectionPath() == null) {
							//Select the first leaf node available
							TreePath tp = getFirstLeafPath(root, model);
							tree.expandPath(tp);
							tree.setSelectionPath(tp);
						}
						else {
							tree.dispatchEvent(e);
						}
						//Set the focus so that the tree has it highlighted
						tree.requestFocus();
					}
				}
			}
		});
		tree.setModel(getDisplayTreeModel());
	}

	/**
	 * Always follows the first child down, so it returns the path of the first leaf in display
	 * order, or the root itself when the root has no children.
	 */
	private TreePath getFirstLeafPath(DefaultMutableTreeNode root, FilterableTreeModel model) {
		TreePath result;
		if (model.getChildCount(root) > 0) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) model.getChild(root, 0);
			//Recursive call to first leaf.
			result = getFirstLeafPath(child, model);
		}
		else {
			result = new TreePath(root.getPath());
		}
		return result;
	}

	@Override
	public void applyFilter(String filter) {
		super.applyFilter(filter);

		JTree tree = getTree();
		TreePath selPath = tree.getSelectionPath();
		// A selection is cleared when any node on its path has been filtered out, since the path
		// would no longer resolve in the filtered model.
		if (hasMissingAncestor(selPath)) {
			tree.clearSelection();
		}

		// Non-blank filter text expands every node; an empty or blank filter collapses everything
		// except matches and the selection's ancestors.
		if (filter.trim().length() > 0) {
			expandNodes(true);
		}
		else {
			collapseNonMatching();
		}
	}

	private boolean hasMissingAncestor(TreePath selPath) {
		boolean result = false;
		if (selPath == null) return false;
		FilterableTreeModel model = getDisplayTreeModel();
		Object[] path = selPath.getPath();
		for (int inx = 0; inx < path.length - 1 && !result; ++inx) {
			int cinx = model.getIndexOfChild(path[inx], path[inx + 1]);
			result = (cinx == -1);
		}
		return result;
	}

	public void expandNodes(boolean onlyMatches) {
		JTree tree = getTree();
		DefaultMutableTreeNode treeRoot = (DefaultMutableTreeNode) tree.getModel().getRoot();
		for (Enumeration enm = treeRoot.depthFirstEnumeration(); enm.hasMoreElements();) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) enm.nextElement();
			// With onlyMatches true every node is expanded, whatever matches() returns.
			if (onlyMatches || matches(node)) {
				TreePath treePath = new TreePath(node.getPath());
				tree.expandPath(treePath);
			}
		}
	}

	public void collapseNonMatching() {
		JTree tree = getTree();
		TreePath selectedPath = tree.getSelectionPath();
		DefaultMutableTreeNode treeRoot = (DefaultMutableTreeNode) tree.getModel().getRoot();
		for (Enumeration enm = treeRoot.depthFirstEnumeration(); enm.hasMoreElements();) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) enm.nextElement();
			TreePath treePath = new TreePath(node.getPath());
			// The root is never collapsed, so its children always stay visible.
			if (node.getParent() != null) {
				if (!isInsideSelection(treePath, selectedPath) && !matches(node)) {
					tree.collapsePath(treePath);
				}
			}
		}
	}

	/**
	 * Tests whether given node matches the filter.
	 *
	 * @param node
	 *            the {@link DefaultMutableTreeNode}
	 * @return boolean whether or not the given node matches the filter
	 */
	private boolean matches(DefaultMutableTreeNode node) {
		return (filter == null || filter.accept(node));
	}

	/**
	 * Tests if the given path is inside the selected path.
	 *
	 * @param treePath
	 *            the {@link TreePath} of the tree path to be tested
	 * @param selectionPath
	 *            the {@link TreePath} of the selected path
	 * @return boolean the test result
	 */
	private boolean isInsideSelection(TreePath treePath, TreePath selectionPath) {
		// True only for proper ancestors of the selection, so the selected node itself may still
		// collapse.
		if (selectionPath == null) {
			return false;
		}
		if (treePath.equals(selectionPath)) {
			return false;
		}
		return treePath.isDescendant(selectionPath);
	}

	public static interface NodeFilter {
		boolean accept(DefaultMutableTreeNode node);
	}
}
