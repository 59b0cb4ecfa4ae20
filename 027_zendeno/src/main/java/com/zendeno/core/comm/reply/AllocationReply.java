package com.zendeno.core.comm.reply;

import com.zendeno.api.platform.data.AllocationHotspots;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.core.comm.ProfileInput;
import com.zendeno.core.data.CallNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AllocationReply extends SingleNodeResponse implements AllocationHotspots
{
	private long totalSize;

	public long getTotalSize()
	{
		return totalSize;
	}

	public void read(ProfileInput input) throws IOException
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

	public List<ProfilingValue> getAllocationHotspots()
	{
		List<ProfilingValue> result = new ArrayList<ProfilingValue>();
		getNode().getChildNodes();
		for (Iterator i = getNode().getChildNodes(); i.hasNext();) {
			result.add((CallNode) i.next());
		}
		return result;
	}
}
