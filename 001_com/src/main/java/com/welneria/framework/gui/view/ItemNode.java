/*
 * Swing tree node that holds one Item and encodes the grouping rule that ItemTree relies on.
 * Children of a PlaceholderItem node are group nodes, and a group node whose item is hidden, or
 * which has a single mergeable child, is reported as a leaf. The navigation methods walk the tree
 * in preorder, stepping over expandable group nodes and, in the visible variants, over hidden
 * nodes, so Up and Down land on real entries. getEffectiveItem maps a merged group node to its
 * child's item.
 */
package com.welneria.framework.gui.view;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class ItemNode extends DefaultMutableTreeNode {
	private Item item;

	public ItemNode(Item item) {
		super();
		this.item = item;
	}
	
	public Item getItem() {
		return item;
	}

	public ItemNode getParentNode() {
		return (ItemNode) super.getParent();
	}

	/**
	 * A node counts as in a group when its parent holds a PlaceholderItem; ItemTree treats such
	 * nodes as the collapsible top rows.
	 */
	public boolean isInGroup() {
		ItemNode node = getParentNode();
		return node != null && (node.getItem() instanceof PlaceholderItem);
	}
	
	/**
	 * Answering leaf hides the child row. For example, a group node with one child and the default
	 * merge flag returns true, so only one row is drawn and getEffectiveItem returns the child's
	 * item.
	 */
	@Override
	public boolean isLeaf() {
		// merge the first child into the node if it's a first-level node and there's only one of them
		if (isInGroup() && 
				((getChildCount() == 1 && ((Item) item).isMergeSingleTopLevelChildNode()) 
				|| ((Item) item).isHiddenNode())) {
			return true;
		}

		return super.isLeaf();
	}

	/**
	 * A merged child has no row of its own, so its group node is returned instead. The node needs
	 * a parent: on the root, parent is null and the call fails.
	 */
	public ItemNode getDisplayNode() {
		ItemNode parent = getParentNode();
		if (parent.isLeaf()) {
			return parent;
		}
		return this;
	}

	public ItemNode getPreviousVisibleNode() {
		ItemNode node = getPreviousItemNode();
		while (node != null && node.isHidden()) {
			node = node.getPreviousItemNode();
		}
		return node;
	}

	/**
	 * Steps back in preorder. An expanded group node reached this way is skipped by one further
	 * step, and reaching the placeholder node returns null, which stops upward navigation.
	 */
	public ItemNode getPreviousItemNode() {
		ItemNode node = (ItemNode) getPreviousNode();
		if (node != null && node.isInGroup() && !node.isLeaf()) {
			node = (ItemNode) node.getPreviousNode();
		}
		if (node != null && node.getItem() instanceof PlaceholderItem) {
			return null;
		}
		return node;
	}

	public ItemNode getNextVisibleNode() {
		ItemNode node = getNextItemNode();
		while (node != null && node.isHidden()) {
			node = node.getNextItemNode();
		}
		return node;
	}

	/**
	 * A merged leaf moves to its next sibling so that its hidden child is skipped; any other node
	 * takes the preorder successor. An expandable group node reached this way is stepped into,
	 * which yields its first child.
	 */
	public ItemNode getNextItemNode() {
		ItemNode node;
		if (isInGroup() && isLeaf()) {
			node = (ItemNode) getNextSibling();
		} else {
			node = (ItemNode) getNextNode();
		}
		if (node != null && node.isInGroup() && !node.isLeaf()) {
			node = (ItemNode) node.getNextNode();
		}
		return node;
	}

	public Item getEffectiveItem() {
		if (isInGroup() && isLeaf() && getChildCount() == 1) {
			ItemNode node = (ItemNode) getChildAt(0);
			return node.getItem();
		}
		return getItem();
	}

	public boolean isHidden() {
		return ((Item) item).isHiddenNode() || hasOnlyHiddenChildren();
	}

	/**
	 * An empty child list answers false, so a childless node is hidden only by its own item's
	 * flag.
	 */
	private boolean hasOnlyHiddenChildren() {
		Iterator<TreeNode> children = children().asIterator();
		if (!children.hasNext()) {
			return false;
		}

		while (children.hasNext()) {
			TreeNode child = children.next();
			if (child instanceof ItemNode node && !node.getItem().isHiddenNode()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Falls back to the first child when every child is hidden, so it returns null only for a node
	 * without children.
	 */
	public ItemNode getFirstVisibleChild() {
		Iterator<TreeNode> children = children().asIterator();
		if (!children.hasNext()) {
			return null;
		}

		while (children.hasNext()) {
			TreeNode child = children.next();
			if (child instanceof ItemNode node && !node.getItem().isHiddenNode()) {
				return node;
			}
		}

		// all children are hidden - just return the first
		return (ItemNode) getFirstChild();
	}

	public List<ItemNode> getChildNodes() {
		return Collections.list(this.children()).stream()
				.map(n -> (ItemNode)n)
				.toList();
	}
	
	public List<Item> getChildItems() {
		return getChildNodes().stream().map(n -> n.getItem()).toList();
	}
	
	public List<Item> getResolvedChildItems() {
		return getChildNodes().stream().map(n -> n.getItem().resolveDelegate()).toList();
	}

	@Override
	public TreeNode getParent() {
		return getParentNode();
	}
}
