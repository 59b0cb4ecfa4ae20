/*
 * Exposes a CPU hotspot tree read by the inherited reader, followed by one long total time. The
 * snapshot call node acts as the root, its direct children form the hotspot list, and isLegacy
 * answers false to the parent reader.
 */
package com.zendeno.core.comm.reply;

import com.zendeno.api.platform.data.CpuHotspots;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.data.CallNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CpuHotspotsReply extends TreeHolderResponse implements CpuHotspots
{
	private long totalTime;

	public CallNode getRootNode()
	{
		return getSnapshot();
	}

	public List<ProfilingValue> getHotspots()
	{
		List<ProfilingValue> result = new ArrayList<ProfilingValue>();
		getRootNode().getChildNodes();
		for (Iterator i = getRootNode().getChildNodes(); i.hasNext();) {
			result.add((CallNode) i.next());
		}
		return result;
	}

	public long getTotalTime()
	{
		return totalTime;
	}

	protected boolean isLegacy()
	{
		return false;
	}

	/**
	 * The total time follows the tree in the stream, so it must be read after super.read.
	 */
	public void read(DataReader input) throws IOException
	{
		super.read(input);
		totalTime = input.readLong();
	}
}
