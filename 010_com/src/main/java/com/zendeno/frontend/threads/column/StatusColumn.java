/*
 * Column that shows each thread's state, drawn by ColorLabelRenderer. Threads that have ended show
 * DEAD directly, and threads still running ask the context's status resolver. Sorting compares the
 * resolver's statuses by rank, and a null status counts as rank 0.
 */
package com.zendeno.frontend.threads.column;

import com.welneria.framework.gui.search.QuickSearchCellRenderer;
import com.zendeno.core.threads.ThreadRecord;
import com.zendeno.core.threads.ThreadStatus;
import com.zendeno.frontend.table.rows.ColumnType;
import com.zendeno.frontend.views.renderers.ColorLabelRenderer;
import com.zendeno.frontend.views.threads.ThreadColumnContext;
import com.zendeno.frontend.threaddump.Messages2;

public class StatusColumn extends ThreadColumn
{
	public StatusColumn(ThreadColumnContext context)
	{
		super(Messages2.getString("status.column"), context);
	}

	@Override
	public Object extractValue(ThreadRecord row)
	{
		// A negative end time marks a live thread: -1 goes to the resolver, while 0 or any later
		// time yields DEAD.
		if (row.getThreadEndTime() < 0)
		{
			return getContext().getStatusResolver().getStatus(row);
		}
		else
		{
			return ThreadStatus.DEAD;
		}
	}

	@Override
	public ColumnType getType()
	{
		return ColumnType.CUSTOM;
	}

	@Override
	protected QuickSearchCellRenderer createRenderer()
	{
		return new ColorLabelRenderer();
	}

	@Override
	protected int getDefaultWidth()
	{
		return 80;
	}

	@Override
	protected int getRowCount()
	{
		return 2;
	}

	@Override
	public int compare(ThreadRecord row1, ThreadRecord row2)
	{
		ThreadStatus status1 = getContext().getStatusResolver().getStatus(row1);
		ThreadStatus status2 = getContext().getStatusResolver().getStatus(row2);
		// Subtracting the ranks gives the comparator's sign: ranks 3 and 1 yield 2, so row1 sorts
		// after row2 in ascending order.
		return statusRank(status1) - statusRank(status2);
	}

	private int statusRank(ThreadStatus status)
	{
		// Null maps to 0, so rows without a resolved status sort together instead of causing a
		// NullPointerException in getRank.
		if (status == null)
		{
			return 0;
		}
		else
		{
			return status.getRank();
		}
	}
}
