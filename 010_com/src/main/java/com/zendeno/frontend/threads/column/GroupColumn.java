/*
 * Plain string column that shows each thread's group name from getGroupName. It keeps the
 * inherited default width and renderer.
 */
package com.zendeno.frontend.threads.column;

import com.zendeno.core.threads.ThreadRecord;
import com.zendeno.frontend.table.rows.ColumnType;
import com.zendeno.frontend.views.threads.ThreadColumnContext;
import com.zendeno.frontend.threaddump.Messages2;

public class GroupColumn extends ThreadColumn
{
	public GroupColumn(ThreadColumnContext context)
	{
		super(Messages2.getString("group.column"), context);
	}

	@Override
	public Object extractValue(ThreadRecord row)
	{
		return row.getGroupName();
	}

	@Override
	public ColumnType getType()
	{
		return ColumnType.STRING;
	}

	@Override
	protected int getRowCount()
	{
		return -1;
	}
}
