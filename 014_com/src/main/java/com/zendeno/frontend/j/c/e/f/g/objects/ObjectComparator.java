/*
 * Orders tree rows by the column selected in the owning view. Column 0 sorts by display name and
 * column 1 by size, largest first. The owner's reversed flag negates the whole result.
 */
package com.zendeno.frontend.j.c.e.f.g.objects;

import com.zendeno.core.calltree.BaseTreeModel;

import java.util.Comparator;

public class ObjectComparator implements Comparator
{
	private AbstractTreeView owner;

	public ObjectComparator(AbstractTreeView owner)
	{
		this.owner = owner;
	}

	public final int compareNodes(BaseTreeNode o1, BaseTreeNode o2)
	{
		BaseTreeModel n1 = o1.getNode();
		BaseTreeModel n2 = o2.getNode();
		// Example: sizes 10 and 20 in column 1 give Long.compare(20, 10) = 1. When reversed, this
		// becomes -1, so the smaller node comes first.
		return (owner.isSortReversed() ? -1 : +1) * compareByColumn(n1, n2, owner.getSelectedIndex());
	}

	protected int compareByColumn(BaseTreeModel n1, BaseTreeModel n2, int selectedIndex)
	{
		switch (selectedIndex) {
			case 0:
				return n1.getDisplayName().compareTo(n2.getDisplayName());
			case 1:
				// Larger sizes come first
				long value1 = n1.getSize();
				long value2 = n2.getSize();
				return Long.compare(value2, value1);
		}
		// Any other column index returns 0, leaving rows unordered relative to each other.
		return 0;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Equality is identity only, so two comparators over the same owner are not equal.
		return obj == this;
	}

	@Override
	public int compare(Object obj1, Object obj2)
	{
		// Both arguments must be BaseTreeNode, or the casts throw ClassCastException.
		return compareNodes((BaseTreeNode) obj1, (BaseTreeNode) obj2);
	}
}
