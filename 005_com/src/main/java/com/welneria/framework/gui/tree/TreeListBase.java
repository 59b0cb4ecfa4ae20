/*
 * Adapts SelectableList to an ItemTree in which the root's direct children are the list items:
 * list index i is the root's i-th child. A full refresh replaces every node through setItems,
 * while single inserts and removals go through the DefaultTreeModel after any cell edit is
 * stopped. The selection is at most one tree path, and each change to it updates action states and
 * calls the onSelectionChanged hook. The tree is built in createTree before super.createTree runs.
 */
package com.welneria.framework.gui.tree;

import java.awt.Component;
import java.awt.Point;
import java.util.Enumeration;

import javax.swing.JComponent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import com.welneria.framework.gui.list.SelectableList;

/**
 * A selectable list that is backed by a tree of check nodes.
 * 
 * @param <E> the item type
 */
public abstract class TreeListBase<E extends CheckItem>
		extends
		SelectableList<E>
{
	/**
	 * Set by createTree. It is null until then, so every method here needs that call to have
	 * happened first.
	 */
	private ItemTree tree;

	protected TreeListBase(Component parent)
	{
		super(parent);
	}

	/**
	 * Compares by identity against the user objects of top-level children only. If no child holds
	 * the item, the selection stays unchanged.
	 */
	public void selectItem(E item)
	{
		// find the node and select it
		Enumeration e = getRootNode().children();

		while (e.hasMoreElements())
		{
			CheckNode n = (CheckNode) e.nextElement();
			if (n.getUserObject() == item)
			{
				TreePath path = new TreePath(n.getPath());
				tree.setSelectionPath(path);
				tree.scrollPathToVisible(path);
				return;
			}
		}
	}

	@Override
	protected void refreshItems()
	{
		tree.setItems(getItemList());
	}

	@Override
	public JComponent getListComponent()
	{
		return tree;
	}

	/**
	 * No lead index is tracked: the getter returns -1 and the setter ignores its input.
	 */
	@Override
	protected int getLeadIndex()
	{
		return -1;
	}

	@Override
	protected void setLeadIndex(int index)
	{
	}

	/**
	 * Returns at most one index because the tree allows single selection only. The index is the
	 * node's position under its parent.
	 */
	@Override
	protected int[] getSelectedIndices2()
	{
		TreePath path = tree.getSelectionPath();

		if (path == null)
			return new int[] {};
		else
		{
			CheckNode n = (CheckNode) path.getLastPathComponent();
			int index = n.getParent()
					.getIndex(n);
			return new int[] { index };
		}
	}

	/**
	 * The selected flag is ignored: every call selects the child at the index and replaces any
	 * prior selection. An index out of range throws from getChildAt.
	 */
	@Override
	protected void setIndexSelected(int index, boolean selected)
	{
		CheckNode node = (CheckNode) getRootNode().getChildAt(index);

		tree.stopEditing();
		tree.setSelectionPath(new TreePath(node.getPath()));
	}

	@Override
	protected void removeItemAt(int index)
	{
		CheckNode childAt = (CheckNode)getRootNode().getChildAt(index);
		// Any cell edit is ended before the node leaves the model.
		tree.stopEditing();
		getModel().removeNodeFromParent(childAt);
	}

	@Override
	protected void insertItemAt(E item, int index)
	{
		// The node gets the model so its check changes fire nodeChanged. It has no node listener,
		// unlike nodes that setItems builds with one.
		CheckNode node = new CheckNode(getModel(), item);
		tree.stopEditing();
		getModel().insertNodeInto(node, getRootNode(), index);
	}

	@Override
	protected int indexAt(Point location)
	{
		TreePath path = tree.getPathForLocation(location.x, location.y);

		if (path == null)
		{
			// -1 means the point lies on no row.
			return -1;
		}

		CheckNode n = (CheckNode) path.getLastPathComponent();
		int index = n.getParent()
				.getIndex(n);
		return index;
	}

	protected ItemTree getTree()
	{
		return tree;
	}

	@Override
	protected void createTree()
	{
		// The field is set before the super call, so anything that call reaches through this class
		// already sees the tree.
		tree = new ItemTree();

		super.createTree();
	}

	@Override
	protected void addListeners()
	{
		super.addListeners();

		tree.addTreeSelectionListener(new TreeSelectionListener()
		{
			public void valueChanged(TreeSelectionEvent e)
			{
				updateActionStates();
				onSelectionChanged(e.getNewLeadSelectionPath(),
						e.getOldLeadSelectionPath());
			}
		});
	}

	/**
	 * Hook for subclasses, called after action states are updated. Either path can be null, for
	 * example when the selection is cleared.
	 */
	protected void onSelectionChanged(TreePath newPath, TreePath oldPath)
	{

	}

	protected DefaultTreeModel getModel()
	{
		return (DefaultTreeModel) tree.getModel();
	}

	protected DefaultMutableTreeNode getRootNode()
	{
		return (DefaultMutableTreeNode) getModel().getRoot();
	}
}
