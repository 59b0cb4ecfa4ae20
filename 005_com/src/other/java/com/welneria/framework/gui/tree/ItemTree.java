package com.welneria.framework.gui.tree;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Flat toggle tree whose direct root children are CheckNodes, one per item.
 */
public class ItemTree extends ToggleTree
{
	private boolean editing = false;
	private Set<ChangeListener> listeners = new HashSet<ChangeListener>();

	public ItemTree()
	{
		// An empty root node is always present; items are only ever added as its children.
		super(new DefaultTreeModel(new DefaultMutableTreeNode()));
	}

	@Override
	protected boolean showsRootHandles()
	{
		return false;
	}

	@Override
	protected boolean getSearchRenderer()
	{
		return false;
	}

	public void addChangeListener(ChangeListener l)
	{
		listeners.add(l);
	}

	public void removeChangeListener(ChangeListener l)
	{
		listeners.remove(l);
	}

	public boolean isEditingItems()
	{
		return editing;
	}
	/**
	 * Marks whether or not the tree is in the middle of an editing operation.
	 * @param b	true when editing, false otherwise.
	 */
	void setEditingItems(boolean b)
	{
		editing = b;
	}

	/**
	 * Sets the items of the tree.
	 * @param items	The items to display in the tree.
	 */
	public void setItems(List<? extends CheckItem> items)
	{
		setItems(items, null);
	}
	/**
	 * Sets the items of the tree.
	 * @param items			The items to display in the tree.
	 * @param l				An optional listener notified when a node changes. May be
	 * 						null.
	 */
	public void setItems(List<? extends CheckItem> items, CheckNode.NodeListener l)
	{
		editing = false;

		// An editing session may refer to nodes that are about to be removed, so it is ended
		// first; failures are ignored so the reload always goes ahead.
		try
		{
			stopEditing();
		}
		catch (Exception e)
		{
			// ignored
		}

		DefaultTreeModel model = (DefaultTreeModel) getModel();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();

		// Replaces the whole content, so calling this twice never duplicates items.
		root.removeAllChildren();

		for (CheckItem i : items)
			root.add(new CheckNode(model, i, l));

		// One structure event for the whole reload rather than one per inserted node.
		model.nodeStructureChanged(root);
	}

	/**
	 * Gets the entire set of items used by this tree.
	 * @return	The entire set of items used by the tree.
	 */
	public List<CheckItem> getItems()
	{
		// Returns the children's user objects in row order; an empty tree gives an empty list.
		DefaultMutableTreeNode root = getRootNode();
		List<CheckItem> items = new ArrayList<CheckItem>(root.getChildCount());

		for (int i = 0; i < root.getChildCount(); i++)
			items.add((CheckItem) getNode(i).getUserObject());

		return items;
	}

	/**
	 * The row index is a root child index, which matches the visible row only because the root is
	 * hidden and the tree is flat.
	 */
	public boolean isChecked(int row)
	{
		return getNode(row).isChecked();
	}

	private DefaultMutableTreeNode getRootNode()
	{
		return (DefaultMutableTreeNode) getModel().getRoot();
	}

	private CheckNode getNode(int row)
	{
		return (CheckNode) getRootNode().getChildAt(row);
	}

	/**
	 * The event source is the given object, not the tree.
	 */
	void fireChanged(Object obj)
	{
		ChangeEvent e = new ChangeEvent(obj);

		for (ChangeListener l : listeners)
			l.stateChanged(e);
	}
}
