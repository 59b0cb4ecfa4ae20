package com.welneria.framework.gui.treetable;

import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.TreeTable;

import javax.swing.DefaultListSelectionModel;

public class TreeTableSelectionModel extends DefaultListSelectionModel
{
	private TreeTable treeTable;

	/**
	 * Decides what happens to rows whose parent differs from the anchor's parent.
	 */
	private static enum SelectionMode
	{
		/**
		 * Clearing selection if parent node is of different branch the node being selected.
		 */
		CLEAR,
		/**
		 * Skip if node being selected as a different parent node than already selected node.
		 */
		SKIP
	};

	public TreeTableSelectionModel( TreeTable treeTable )
	{
		super();
		this.treeTable = treeTable;
	}

	@Override
	public void setSelectionInterval( int anchor, int lead )
	{
		int min = Math.min(anchor, lead);
		int max = Math.max(anchor, lead);
		// Reselecting the same range does nothing, which avoids clearing and firing the events
		// again.
		if ((getMinSelectionIndex() == min) && (getMaxSelectionIndex() == max))
		{
			return;
		}
		clearSelection();
		// update the selection
		int maxInterval = selectRange(anchor, lead, anchor, SelectionMode.SKIP);

		// Set the anchor and lead to be the last added indices.
		setAnchorSelectionIndex(anchor);
		if (maxInterval != -1)
		{
			moveLeadSelectionIndex(maxInterval);
		}
	}

	@Override
	public void addSelectionInterval( int anchor, int lead )
	{
		// Extending the selection keeps rows on the old anchor's branch. A row from another branch
		// clears everything selected before it.
		selectRange(anchor, lead, getAnchorSelectionIndex(), SelectionMode.CLEAR);
	}

	/**
	 * Returns the last row of the selected range.
	 */
	private int selectRange( int anchor, int lead, int oldAnchor, SelectionMode selectionMode )
	{
		if (anchor == -1 || lead == -1)
		{
			return -1;
		}

		// With no previous anchor, the whole range is selected without any parent check.
		if (oldAnchor == -1)
		{
			super.addSelectionInterval(anchor, lead);
			return lead;
		}

		int maxInterval = -1;
		RowPath oldAnchorParentPath = RowPath.fromRow((ExpandableRow)treeTable.getRowAt(oldAnchor)).getParentPath();
		boolean descendingSelection = lead < anchor;
		// The loop walks from anchor toward lead in either direction, so maxInterval ends on the
		// last row added, nearest the lead.
		for (int row = anchor; descendingSelection ? row >= lead : row <= lead; row = descendingSelection ? row - 1 : row + 1)
		{

			RowPath path = RowPath.fromRow((ExpandableRow)treeTable.getRowAt(row)).getParentPath();
			switch (selectionMode)
			{

				case CLEAR:
					if (!isSamePath(path, oldAnchorParentPath))
					{
						clearSelection();
					}
					super.addSelectionInterval(row, row);
					maxInterval = row;
					break;
				case SKIP:
					if (isSamePath(path, oldAnchorParentPath))
					{
						super.addSelectionInterval(row, row);
						maxInterval = row;
					}
					break;
			}
		}
		return maxInterval;
	}

	private boolean isSamePath( RowPath path1, RowPath path2 )
	{
		// Two top-level rows both have null parent paths and count as the same.
		if (path1 == null || path2 == null)
		{
			return path1 == path2;
		}
		return path1.equals(path2);
	}
}
