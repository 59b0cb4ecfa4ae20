/*
 * Reads an allocation hotspot reply: first the inherited root call node, then one long total size.
 * The root's direct children are exposed as the hotspot list, and the reply reports itself as both
 * live and summary data.
 */
package com.zendeno.core.comm.reply;

import com.zendeno.api.platform.data.AllocationHotspots;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.data.CallNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AllocationReply extends RootNodeReply implements AllocationHotspots
{
	private long totalSize;

	public long getTotalSize()
	{
		return totalSize;
	}

	public void read(DataReader input) throws IOException
	{
		super.read(input);
		totalSize = input.readLong();
	}

	public boolean isLive()
	{
		return true;
	}

	public boolean isSummary()
	{
		return true;
	}

	/**
	 * Builds a new list on each call, with one entry per direct child of the root in iterator
	 * order. The root must be present, because RootNodeReply leaves it null when the reply's flag
	 * byte is not 1.
	 */
	public List<ProfilingValue> getAllocationHotspots()
	{
		List<ProfilingValue> result = new ArrayList<ProfilingValue>();
		getRootNode().getChildNodes();
		for (Iterator i = getRootNode().getChildNodes(); i.hasNext();) {
			result.add((CallNode) i.next());
		}
		return result;
	}
}
