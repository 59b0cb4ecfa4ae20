/*
 * Time column for each thread's end time, which ThreadTimeColumn renders end-based and not
 * relative.
 */
package com.zendeno.frontend.threads.column;

import com.zendeno.core.threads.ThreadRecord;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.views.threads.ThreadColumnContext;

public class EndTimeColumn extends ThreadTimeColumn
{
	public EndTimeColumn(ThreadColumnContext context)
	{
		super(FrontendMessages.getString("end.time.column"), context);
	}

	@Override
	protected boolean isRelative()
	{
		return false;
	}

	@Override
	protected boolean isEndBased()
	{
		return true;
	}

	@Override
	public Object extractValue(ThreadRecord row)
	{
		// StatusColumn takes a negative value here to mean the thread is still running; the
		// renderer receives the raw value as it is.
		return row.getThreadEndTime();
	}
}
