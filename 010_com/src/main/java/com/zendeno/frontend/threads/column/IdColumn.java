/*
 * Integer column that holds each thread's ID, with a default width of 90. Its unit text is a help
 * note saying that the JVM assigns IDs and that no two live threads share one.
 */
package com.zendeno.frontend.threads.column;

import com.zendeno.core.threads.ThreadRecord;
import com.zendeno.frontend.table.rows.ColumnType;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.views.threads.ThreadColumnContext;
import com.zendeno.frontend.threaddump.Messages2;

public class IdColumn extends ThreadColumn
{
	public IdColumn(ThreadColumnContext context)
	{
		super(CommonViewsMessages.getString("id.column"), context);

		// The key goes in with a default text that serves as the help note.
		setUnit(Messages2.getText("id.column",
				"The thread ID is assigned by the JVM and is unique during the lifetime of a thread.\n"
						+ "Two active threads will never share the same ID\n"));
	}

	@Override
	public Object extractValue(ThreadRecord row)
	{
		return row.getThreadId();
	}

	@Override
	public ColumnType getType()
	{
		return ColumnType.INTEGER_NUMBER;
	}

	@Override
	protected int getDefaultWidth()
	{
		return 90;
	}
}
