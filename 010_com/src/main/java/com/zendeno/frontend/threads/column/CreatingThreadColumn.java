/*
 * Styled-string column that names the thread which created each row's thread.
 * CreatingThreadFormatter resolves the name from the profile and the creating thread ID.
 */
package com.zendeno.frontend.threads.column;

import com.zendeno.core.threads.ThreadRecord;
import com.zendeno.frontend.table.rows.ColumnType;
import com.zendeno.frontend.views.format.CreatingThreadFormatter;
import com.zendeno.frontend.views.threads.ThreadColumnContext;
import com.zendeno.frontend.threaddump.Messages2;

public class CreatingThreadColumn extends ThreadColumn
{
	public CreatingThreadColumn(ThreadColumnContext context)
	{
		super(Messages2.getString("creating.thread.column"), context);
	}

	@Override
	public Object extractValue(ThreadRecord row)
	{
		String creatingThreadName = CreatingThreadFormatter.format(getContext().getFrontend().getProfile(),
				row.getCreatingThreadId(), true);
		// An empty formatter result is replaced with "<not recorded>", so the cell is never blank.
		return creatingThreadName.isEmpty() ? "<not recorded>" : creatingThreadName;
	}

	@Override
	public ColumnType getType()
	{
		return ColumnType.STYLED_STRING;
	}

	@Override
	protected int getRowCount()
	{
		return -1;
	}
}
