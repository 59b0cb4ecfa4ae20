/*
 * Time column that shows each thread's CPU time from getThreadCPUTime. The ThreadTimeColumn
 * renderer draws it with both the relative flag and the end-based flag off. Its unit text is an
 * HTML help note about when estimated CPU times appear and when they are missing.
 */
package com.zendeno.frontend.threads.column;

import com.zendeno.core.threads.ThreadRecord;
import com.zendeno.frontend.views.threads.ThreadColumnContext;
import com.zendeno.frontend.threaddump.Messages2;

public class CpuTimeColumn extends ThreadTimeColumn
{
	public CpuTimeColumn(ThreadColumnContext context)
	{
		super(Messages2.getString("cpu.time.column"), context);

		// Messages2.getText receives the key together with inline HTML default text; the &#160;
		// entity keeps "100 ms" together on one line.
		setUnit(Messages2.getText("cpu.time.column", "This column is shown because "
						+ "you use instrumentation and have activated the estimated\n"
						+ "CPU times measurement in the profiling settings.\n" + "<p>"
						+ "Estimated CPU times are typically provided with a" + " 100&#160;ms resolution and are also\n"
						+ "used to scale the \"Runnable\" times in call trees that are otherwise "
						+ "elapsed times.</p>\n" + "<p>"
						+ "Estimated CPU times are not available when sampling is" + " used or for virtual threads.</p>\n"));
	}

	@Override
	protected boolean isRelative()
	{
		return false;
	}

	@Override
	protected boolean isEndBased()
	{
		return false;
	}

	@Override
	public Object extractValue(ThreadRecord row)
	{
		return row.getThreadCPUTime();
	}
}
