/*
 * Records the chain of rows from just below the root down to a given row. Two paths are equal, and
 * hash alike, when they hold the same rows in the same order. This lets selection code tell
 * whether two rows sit under the same parent.
 */
package com.welneria.framework.gui.treetable;

import com.jidesoft.grid.ExpandableRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RowPath
{
	public static RowPath fromRow( ExpandableRow row )
	{
		List<ExpandableRow> list = new ArrayList<ExpandableRow>();
		// The loop stops at the row with no parent, so the root never enters the path; a null row
		// gives an empty path.
		while (row != null && row.getParent() != null)
		{
			list.add(row);
			row = (ExpandableRow)row.getParent();
		}
		Collections.reverse(list);
		return new RowPath( list.toArray(new ExpandableRow[list.size()]) );
	}

	private ExpandableRow[] rows;

	public RowPath( ExpandableRow[] rows )
	{
		super();
		this.rows = rows;
	}

	public ExpandableRow[] getRows()
	{
		return rows;
	}

	public ExpandableRow getLastRow()
	{
		return rows.length == 0 ? null : rows[rows.length - 1];
	}

	public int getDepth()
	{
		return rows.length;
	}

	@Override
	public boolean equals( Object o )
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}

		RowPath rowPath = (RowPath)o;
		return Arrays.equals(rows, rowPath.rows);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(rows);
	}

	public RowPath getParentPath()
	{
		// A path of depth one yields null rather than an empty path, so top-level rows all share a
		// null parent path.
		if (rows.length == 1)
		{
			return null;
		}
		ExpandableRow[] parentRows = new ExpandableRow[rows.length - 1];
		System.arraycopy(rows, 0, parentRows, 0, rows.length - 1);
		return new RowPath(parentRows);
	}
}
