package com.app.ui.tree;

import java.util.Vector;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Tree node which displays and reacts to an item.
 */
public class ItemNode extends DefaultMutableTreeNode implements CheckableItem, Comparable
{
	/**
	 * Held so every state change can call nodeChanged and repaint the row.
	 */
	private DefaultTreeModel model;

	private CheckableItem item;

	public ItemNode(DefaultTreeModel model, CheckableItem item)
	{
		super(item);
		this.model = model;
		this.item = item;
	}

	public DefaultTreeModel getModel()
	{
		return model;
	}

	public boolean isSelected()
	{
		return item.isSelected();
	}

	public void setSelected(boolean selected, boolean recursive)
	{
		// Can't change check boxes of a disabled node.
		if (!isEnabled())
			return;

		// Update the item object, then notify the model.
		if (item != null)
			item.setSelected(selected, recursive);
		// The node is repainted even when the item is null, so the row always reflects the current
		// check state.
		if (model != null)
			model.nodeChanged(this);

		// If recursive, change state of all child items.
		if (recursive)
			if (children != null)
				for (ItemNode child : (Vector<ItemNode>) (Vector<?>) children)
					child.setSelected(selected, recursive);
	}

	public Icon getOpenIcon()
	{
		return item.getOpenIcon();
	}

	public Icon getClosedIcon()
	{
		return item.getClosedIcon();
	}

	public Icon getLeafIcon()
	{
		return item.getLeafIcon();
	}

	public String getLabel()
	{
		return item.getLabel();
	}

	public boolean isBold()
	{
		return item.isBold();
	}

	/**
	 * Check if the item can be selected. A node without an item is always
	 * enabled.
	 */
	public boolean isEnabled()
	{
		// A null item counts as enabled so that setSelected still reaches the children of such a
		// node.
		return item == null ? true : item.isEnabled();
	}

	/**
	 * Ordering is by label text only, so two nodes with equal labels compare as equal.
	 */
	public int compareTo(Object o)
	{
		return getLabel().compareTo(((ItemNode) o).getLabel());
	}

	public String toString()
	{
		return getLabel();
	}
}
