/*
 * Extends the reference parameters with a collection of thread ids. toString puts the ids first
 * and then appends the parent's text; for a list of ids 1 and 2 with TRANSITIVE_RETAINED it gives
 * threadIds=[1, 2] followed by referencedObjectsType=Retained.
 */
package com.zendeno.core.messages.parameters;

import com.zendeno.core.e.report.InspectionType;

import java.util.Collection;

public class HeapDumpStackReferenceParameters extends HeapDumpReferenceParameters
{

	private final Collection<Long> threadIds;

	public HeapDumpStackReferenceParameters(
			final int id,
			final InspectionType grouping,
			final ReferencedObjectsType type,
			final Collection<Long> threadIds)
	{
		super(id, grouping, type);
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
