/*
 * Shows a flat list of checkable items as a check tree whose hidden root holds one ItemNode per
 * item. setItems replaces the root's children from a list and tells the model, and getItems reads
 * the items back in the same order. Registered change listeners are told of check-state changes
 * through fireStateChanged, which ValueItem.setSelected calls. The updating flag is set to true by
 * ValueItem and reset to false by setItems.
 */
package com.app.ui.tree;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class ItemTree extends CheckTree
{
	private boolean updating = false;

	private Set<ChangeListener> listeners = new HashSet<ChangeListener>();

	public ItemTree()
	{
		// The root is a bare node with no item; hiding it and its handles makes the items look
		// like a plain list.
		super(new DefaultTreeModel(new DefaultMutableTreeNode()));
		setShowsRootHandles(false);
		setRootVisible(false);
	}

	public void addChangeListener(ChangeListener listener)
	{
		listeners.add(listener);
	}

	public void removeChangeListener(ChangeListener listener)
	{
		listeners.remove(listener);
	}

	public boolean isUpdating()
	{
		return updating;
	}

	void setUpdating(boolean updating)
	{
		this.updating = updating;
	}

	public void setItems(List<? extends CheckableItem> items)
	{
		// Editing is stopped before the rows are replaced, and any exception from that is dropped
		// so repopulating still goes ahead.
		updating = false;
		try
		{
			// Stop any editing.
			stopEditing();
		}
		catch (Exception ignored)
		{}

		// Populate the tree.
		DefaultTreeModel model = (DefaultTreeModel) getModel();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
		root.removeAllChildren();

		for (CheckableItem item : items)
			root.add(new ItemNode(model, item));
		// Changing the root's children directly does not notify the model, so this call is what
		// makes the view show the new rows.
		model.nodeStructureChanged(root);
	}

	@SuppressWarnings("unchecked")
	public List<CheckableItem> getItems()
	{
		// Extract the list of checkable items.
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) getModel().getRoot();
		List<CheckableItem> items = new ArrayList<CheckableItem>(root.getChildCount());
		// Each ItemNode's user object is the item it was built with, so the result keeps the order
		// of the list given to setItems.
		for (int i = 0; i < root.getChildCount(); ++i)
			items.add((CheckableItem) ((ItemNode) root.getChildAt(i)).getUserObject());
		return items;
	}

	void fireStateChanged(Object source)
	{
		ChangeEvent event = new ChangeEvent(source);
		// The listeners are held in a HashSet, so a listener added twice is called once, and the
		// call order is not defined.
		for (final ChangeListener listener : listeners)
			listener.stateChanged(event);
	}
}
