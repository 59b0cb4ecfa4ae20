/*
 * Time column for each thread's start time. It is the only time column here with isRelative
 * returning true, and like EndTimeColumn it is end-based.
 */
package com.zendeno.frontend.threads.column;

import com.zendeno.core.threads.ThreadRecord;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.views.threads.ThreadColumnContext;

public class StartTimeColumn extends ThreadTimeColumn
{
	public StartTimeColumn(ThreadColumnContext context)
	{
		super(FrontendMessages.getString("start.time.column"), context);
	}

	@Override
	protected boolean isRelative()
	{
		return true;
	}

	@Override
	protected boolean isEndBased()
	{
		return true;
	}

	@Override
	public Object extractValue(ThreadRecord row)
	{
		return row.getThreadStartTime();
	}
}
