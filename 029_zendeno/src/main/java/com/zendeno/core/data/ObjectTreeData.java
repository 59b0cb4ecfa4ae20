/*
 * Reads a call tree through the base class, then a list of frame locations, a count and the
 * context data, in that order.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.heap2.FrameLocation;

import java.io.IOException;
import java.util.List;

/**
 * Call tree data together with a list of frame locations and a count.
 *
 */
public class ObjectTreeData extends BaseData implements CountedData {

	private List<FrameLocation> children;

	private int count;

	public ObjectTreeData() {
	}

	public ObjectTreeData(CallTreeNode2 root) {
		super(root);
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
	public int getCount() {
		return count;
	}

	@Override
	public void read(DataReader dr, int protocolVersion) throws IOException {
		super.read(dr, protocolVersion);
		// TimedCallTreeMessage.readEntries parses the frame locations. Before read runs, children
		// is null and count is 0.
		children = TimedCallTreeMessage.readEntries(dr, protocolVersion);
		count = dr.readInt();
		context.read(dr, protocolVersion);
	}

	public List<FrameLocation> getChildren() {
		return children;
	}

}
