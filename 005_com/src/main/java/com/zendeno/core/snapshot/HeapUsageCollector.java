/*
 * Collects a heap-usage histogram from agent events and adapts it into a RecordedHeapUsageData.
 * The tracked set is filled by readFrom, and adapt resolves it against the class registry lazily,
 * caching the result until the tracked set changes.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.core.base.AllocationSettings;
import com.zendeno.core.model.ClassData;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class HeapUsageCollector extends AbstractHistogram
{
	/**
	 * Refilled in place by readInstances. It is resolved into cachedValues only when adapt runs.
	 */
	private final Set<ClassData> trackedValues = new HashSet<>();
	/**
	 * Null means not computed or invalidated. adapt recomputes it on its next call.
	 */
	private Set<ClassData> cachedValues;
	private AllocationSettings usage = new AllocationSettings();

	public AllocationSettings getUsage()
	{
		return usage;
	}

	/**
	 * Only the tracked set is cached. The profiled instances are fetched from the registry again
	 * on each call.
	 */
	@Override
	public ProfilingData adapt(MethodDescStore methodDescStore, ClassDescRegistry registry)
	{
		if (cachedValues == null)
			cachedValues = collectInstances(trackedValues, registry);
		return new RecordedHeapUsageData(getInstances(registry), cachedValues, usage);
	}

	@Override
	public void readFrom(AgentEvent event, int version) throws IOException
	{
		super.readFrom(event, version);
		// a change of the tracked set invalidates the cached values
		if (readInstances(event, trackedValues, version))
			cachedValues = null;
		usage.readData(event, version);
	}
}
