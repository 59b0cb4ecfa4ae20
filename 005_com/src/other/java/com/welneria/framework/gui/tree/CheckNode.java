/*
 * Tree node that wraps a CheckItem and forwards check state, icons and text to it. When a check
 * changes, it tells the model and an optional listener. With toggle set, a check change cascades
 * down to every child node. Query methods walk ancestors or descendants to derive checked state
 * for rendering, and isSameItem compares items, unwrapping TreeCheckItem values.
 */
package com.welneria.framework.gui.tree;

import java.util.Objects;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

@SuppressWarnings("serial")
public class CheckNode extends DefaultMutableTreeNode implements CheckItem, Comparable
{
	public interface NodeListener
	{
		void onNodeChanged(CheckNode node);
	}

	/**
	 * The model told of changes. It may be null, in which case fireNodeChanged does nothing.
	 */
	private DefaultTreeModel model;
	private CheckItem item;
	private NodeListener listener;

	public CheckNode(DefaultTreeModel model, CheckItem item)
	{
		this(model, item, null);
	}

	public CheckNode(DefaultTreeModel model, CheckItem item, NodeListener listener)
	{
		// The item is also stored as the user object, so getUserObject returns it.
		super(item);
		this.model = model;
		this.item = item;
		this.listener = listener;
	}

	public CheckItem getItem()
	{
		return item;
	}

	public DefaultTreeModel getTreeModel()
	{
		return (model);
	}

	@Override
	public boolean isChecked()
	{
		return item.isChecked();
	}
	
	@Override
	public boolean isEnabled()
	{
		return item==null?true:item.isEnabled();
	}

	/**
	 * A non-checkable node ignores the call, and its children are not reached. The steps run in
	 * order: item state, listener, model event, then children.
	 */
	@Override
	public void setChecked(boolean checked, boolean toggle)
	{
		if (isCheckable() == false)
			return;
		
		if (item != null)
		{
			item.setChecked(checked, toggle);
			notifyListener();
		}
		
		fireNodeChanged();

		applyToChildren(checked, toggle);
	}

	protected void applyToChildren(boolean checked, boolean toggle)
	{
		if (toggle)
		{
			// Every child is treated as a CheckNode. toggle stays true, so the cascade reaches all
			// descendants.
			if (children != null)
				for (CheckNode n : (Vector<CheckNode>) (Vector) children)
					n.setChecked(checked, true);
		}
	}
	
	protected void notifyListener()
	{
		if (listener != null)
			listener.onNodeChanged(this);
	}

	@Override
	public Icon getOpenIcon()
	{
		return item.getOpenIcon();
	}

	@Override
	public Icon getClosedIcon()
	{
		return item.getClosedIcon();
	}

	@Override
	public Icon getLeafIcon()
	{
		return item.getLeafIcon();
	}

	@Override
	public String getText()
	{
		return item.getText();
	}

	@Override
	public boolean isBold()
	{
		return item.isBold();
	}

	@Override
	public boolean isCheckable()
	{
		return item==null?true:item.isCheckable();
	}
	
	@Override
	public Object getDisplayValue()
	{
		return item==null?CheckItem.super.getDisplayValue():item.getDisplayValue();
	}
	
	@Override
	public int compareTo(Object obj)
	{
		// Orders nodes by text using case-sensitive String.compareTo.
		return getText().compareTo(((CheckNode) obj).getText());
	}

	@Override
	public String toString()
	{
		return getText();
	}
	
	protected void fireNodeChanged()
	{
		if (model != null)
			model.nodeChanged(this);
	}
	
	public boolean hasCheckedAncestor()
	{
		// Walks the path from the root down, skipping this node, and returns true if any CheckNode
		// ancestor is checked.
		for (TreeNode n : getPath())
		{
			if (n != this && n instanceof CheckNode)
			{	
				CheckNode cn = (CheckNode) n;
				
				if (cn.isChecked())
					return (true);
			}
		}
		
		return (false);
	}
	
	public boolean hasCheckBox()
	{
		return true;
	}
	
	public boolean isSameItem(CheckNode other)
	{
		// Nodes without items never match, not even each other.
		if ((item == null) || (other.item == null))
			return (false);

		return (Objects.equals(unwrapItem(item), unwrapItem(other.item)));
	}

	private Object unwrapItem(CheckItem item)
	{
		return (item instanceof TreeCheckItem ? ((TreeCheckItem<?>)item).getValue() : item);
	}

	/**
	 * Recursive: true when any CheckNode descendant, at any depth, is checked.
	 */
	public boolean hasCheckedDescendant()
	{
		return children==null?false:children.stream()
				.filter(node -> node instanceof CheckNode)
				.map(node -> (CheckNode)node)
				.anyMatch(node -> node.isChecked()||node.hasCheckedDescendant());
	}
	
	public boolean isAllChecked()
	{
		// A leaf counts as all-checked when it is checked itself. An inner node counts when every
		// CheckNode child is all-checked, whatever its own state. For example, with child A a
		// checked leaf and child B holding one unchecked leaf, B fails, so the parent is false.
		return isLeaf()?isChecked():children==null?false:!children.stream().filter(node->node instanceof CheckNode).map(node->(CheckNode)node).anyMatch(node->!node.isAllChecked());
	}
	
	/**
	 * Fires nodeChanged on this node and on each CheckNode ancestor, so parent rows repaint their
	 * derived check state.
	 */
	protected void refreshPath()
	{
		getTreeModel().nodeChanged(this);
		TreeNode parent = getParent();
		if(parent instanceof CheckNode)
			((CheckNode)parent).refreshPath();
	}

	public boolean isUnchecked()
	{
		return !isChecked();
	}
}
