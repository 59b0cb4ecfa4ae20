/*
 * Holds a CPU hotspot result as a call tree whose direct children are the hotspots. It also holds
 * the total time and a hotspot count. Both come either from the constructor or, after the base
 * class reads its part, from readFrom.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.api.platform.data.CpuHotspots;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.core.client.ClientBase;
import com.zendeno.core.model.CallTreeNode2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CpuHotspotsData extends AbstractTimedData implements CpuHotspots
{
	private long totalTime;
	private int hotspotCount;

	public CpuHotspotsData(ClientBase clientBase)
	{
		super(clientBase);
	}

	/**
	 * The hotspot count is not set here and stays 0 unless readFrom runs later.
	 */
	public CpuHotspotsData(ClientBase clientBase, CallTreeNode2 rootNode, long totalTime)
	{
		super(clientBase, rootNode);
		this.totalTime = totalTime;
	}

	public CallTreeNode2 getRootNode()
	{
		return getDescriptor();
	}

	/**
	 * Copies only the root's direct children into a new list, so changing the list does not touch
	 * the tree. Deeper nodes are not included.
	 */
	@Override
	public List<ProfilingValue> getHotspots()
	{
		List<ProfilingValue> result = new ArrayList<>();
		Iterator<? extends CallTreeNode2> iterator = getRootNode().childIterator();
		while (iterator.hasNext())
			result.add(iterator.next());
		return result;
	}

	@Override
	public long getTotalTime()
	{
		return totalTime;
	}

	/**
	 * The base class must read first because the count and total time follow its data in the
	 * stream, in that order: an int, then a long.
	 */
	@Override
	public void readFrom(AgentEvent event, int version) throws IOException
	{
		super.readFrom(event, version);
		hotspotCount = event.readInt();
		totalTime = event.readLong();
	}

	public int getHotspotCount()
	{
		return hotspotCount;
	}
}
