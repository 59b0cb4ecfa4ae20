/*
 * Message carrying an allocation call tree followed by a total size, exposing the root's direct
 * children as the hotspot list and reporting itself as both pending and final.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.api.platform.data.AllocationHotspots;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.model.CallTreeNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AllocationHotspotsMessage extends TreeMessage implements AllocationHotspots {
	private long totalSize;

	public long getTotalSize() {
		return this.totalSize;
	}

	/**
	 * The superclass reads the tree before the total, matching the order in which the values
	 * arrive on the stream.
	 */
	public void readFrom(DataReader reader) throws IOException {
		super.readFrom(reader);

		this.totalSize = reader.readLong();
	}

	public boolean isPending() {
		return true;
	}

	public boolean isFinal() {
		return true;
	}

	public List<ProfilingValue> getAllocationHotspots() {
		List<ProfilingValue> list = new ArrayList<>();
		getRootNode().childIterator();
		Iterator it = getRootNode().childIterator();
		while (it.hasNext()) {
			// Each child of the root is expected to be a CallTreeNode; any other type makes this
			// cast throw.
			CallTreeNode child = (CallTreeNode) it.next();
			list.add(child);
		}
		return list;
	}
}
