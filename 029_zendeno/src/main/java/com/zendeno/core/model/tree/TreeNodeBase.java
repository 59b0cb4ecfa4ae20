/*
 * Base for the class tree nodes. Subclasses supply the name, the type defaults to INSTANCE, and
 * sortRecursively orders each level's children by name.
 */
package com.zendeno.core.model.tree;

import com.zendeno.core.heap2.HeapItemType;

import java.util.Comparator;

import javax.swing.tree.DefaultMutableTreeNode;

public abstract class TreeNodeBase extends DefaultMutableTreeNode {
	public TreeNodeBase(Object userObject) {
		super(userObject);
	}

	public abstract String getName();

	public HeapItemType getType() {
		return HeapItemType.INSTANCE;
	}

	public void sortRecursively() {
		// children stays null until a child is added, so nodes without children return here.
		if (children == null)
			return;

		// Sorts the inherited children vector in place; String comparison is case-sensitive, so Z
		// sorts before a.
		children.sort(Comparator.comparing(node -> ((TreeNodeBase) node).getName()));

		int count = getChildCount();
		for (int childIndex = 0; childIndex < count; childIndex++) {
			TreeNodeBase child = (TreeNodeBase) getChildAt(childIndex);
			child.sortRecursively();
		}
	}
}
