/*
 * String column with each thread's name. Its header comes from the framework Messages bundle,
 * whereas GroupColumn and StatusColumn take theirs from Messages2.
 */
package com.zendeno.frontend.threads.column;

import com.welneria.framework.gui.Messages;
import com.zendeno.core.threads.ThreadRecord;
import com.zendeno.frontend.table.rows.ColumnType;
import com.zendeno.frontend.views.threads.ThreadColumnContext;

public class NameColumn extends ThreadColumn
{
	public NameColumn(ThreadColumnContext context)
	{
		super(Messages.getString("name.column"), context);
	}

	@Override
	public Object extractValue(ThreadRecord row)
	{
		return row.getThreadName();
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
