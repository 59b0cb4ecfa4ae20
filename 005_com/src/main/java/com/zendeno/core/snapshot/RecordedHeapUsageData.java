/*
 * Presents recorded heap usage to the platform API as two read-only sets plus the allocation
 * settings. One set comes from the tracked-set base class and the other is given separately.
 */
package com.zendeno.core.snapshot;

import com.zendeno.api.platform.data.RecordedHeapUsage;
import com.zendeno.api.platform.structures.HeapValue;
import com.zendeno.core.base.AllocationSettings;
import com.zendeno.core.model.ClassData;

import java.util.Collections;
import java.util.Set;

public class RecordedHeapUsageData extends TrackedSetData implements RecordedHeapUsage
{
	private final Set<ClassData> liveValues;
	private AllocationSettings usage;

	public RecordedHeapUsageData(Set<ClassData> profiledValues, Set<ClassData> liveValues, AllocationSettings usage)
	{
		super(profiledValues);
		this.liveValues = liveValues;
		this.usage = usage;
	}

	public AllocationSettings getUsage()
	{
		return usage;
	}

	/**
	 * Returns the set given as liveValues to the constructor, not a copy.
	 */
	public synchronized Set<ClassData> getGcValues()
	{
		return liveValues;
	}

	/**
	 * Wraps the live-values set from getGcValues. The view is read-only but still reflects later
	 * changes to that set.
	 */
	@Override
	public Set<HeapValue> getHeapValuesGC()
	{
		return Collections.<HeapValue>unmodifiableSet(getGcValues());
	}

	/**
	 * Wraps the profiled set held by the base class.
	 */
	@Override
	public Set<HeapValue> getHeapValuesLive()
	{
		return Collections.<HeapValue>unmodifiableSet(getProfiledClasses());
	}

}
