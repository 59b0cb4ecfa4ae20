/*
 * Non-text table column whose cell value is the thread's CPU time taken from ThreadInfo;
 * ThreadTableModel adds it only when the panel reports ESTIMATED_CPU recording mode.
 */
package com.zendeno.frontend.threads.columns;

import com.zendeno.core.dump.ThreadInfo;
import com.zendeno.frontend.threads.Messages;
import com.zendeno.frontend.threads.ThreadMonitorPanel;

/**
 * Column showing the CPU time of a thread.
 */
public class CpuTimeColumn extends ThreadColumn
{
	public CpuTimeColumn(ThreadMonitorPanel panel)
	{
		super(Messages.getString("cpu.time.column"), panel);
	}

	@Override
	protected boolean isTextColumn()
	{
		return false;
	}

	@Override
	protected boolean isStateDependent()
	{
		return false;
	}

	@Override
	public Object getValue(ThreadInfo threadInfo)
	{
		return threadInfo.getThreadCPUTime();
	}
}
