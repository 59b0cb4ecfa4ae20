/*
 * Holds allocation hotspot results read from a stream. The fields arrive in this order: whatever
 * the base class reads, then a total size, a count and the context data. getAllocationHotspots
 * exposes the header node's direct children as profiling values.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.api.platform.data.AllocationHotspots;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.core.heap2.CallTreeNode2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Allocation hotspot data with a total size and a count.
 *
 */
public class AllocationData2 extends BaseData implements AllocationHotspots, CountedData {

	private long totalSize;

	private int count;

	public AllocationData2() {
	}

	/**
	 * Built this way, count stays 0, because only read sets it.
	 */
	public AllocationData2(CallTreeNode2 root, long totalSize) {
		super(root);
		this.totalSize = totalSize;
	}

	@Override
	public long getTotalSize() {
		return totalSize;
	}

	@Override
	public void read(DataReader dr, int protocolVersion) throws IOException {
		super.read(dr, protocolVersion);
		// The read order follows the stream and must match it: total size as a long, count as an
		// int, then the context.
		totalSize = dr.readLong();
		count = dr.readInt();
		context.read(dr, protocolVersion);
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public boolean hasResult() {
		return true;
	}

	@Override
	public List<ProfilingValue> getAllocationHotspots() {
		// A new list is built on each call, and it is empty when the header has no children.
		List<ProfilingValue> result = new ArrayList<>();
		for (Iterator<? extends CallTreeNode2> it = getHeader().childIterator(); it.hasNext(); ) {
			result.add(it.next());
		}
		return result;
	}

}
