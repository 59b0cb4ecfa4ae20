/*
 * Inspection parameters carrying a collection of thread ids under a caller-chosen grouping.
 * toString prints the thread ids and then appends whatever the parent class's toString returns.
 */
package com.zendeno.core.messages.parameters;

import com.zendeno.core.e.report.InspectionType;

import java.util.Collection;

public class ThreadStackReferenceParameters extends BaseInspectionParameters
{

	private final Collection<Long> threadIds;

	public ThreadStackReferenceParameters(
			final int id, final InspectionType grouping, final Collection<Long> threadIds)
	{
		super(id, grouping);
		this.threadIds = threadIds;
	}

	public Collection<Long> getThreadIds()
	{
		return threadIds;
	}

	@Override
	public String toString()
	{
		return "HeapDumpStackReferenceInspectionParameters{" + "threadIds=" + threadIds + "} "
				+ super.toString();
	}
}
