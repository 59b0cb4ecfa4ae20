/*
 * Reads an optional call tree for its owning connection: a leading byte 1 makes it create a root
 * and read the root's children. Synchronous data then reads probe descriptors whether or not a
 * tree was present.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.core.analysis.BaseConnection;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.heap2.PayloadTreeNode;

import java.io.IOException;

public class SingleNodeData extends ProfilingData {

	private final BaseConnection owner;

	private CallTreeNode2 node;

	public SingleNodeData(BaseConnection owner) {
		this.owner = owner;
	}

	public SingleNodeData(BaseConnection owner, CallTreeNode2 node) {
		this(owner);
		this.node = node;
	}

	public CallTreeNode2 getNode() {
		return node;
	}

	@Override
	public void read(DataReader dr, int protocolVersion) throws IOException {
		// Without a tree the node is left as it was, which is null after the one-argument
		// constructor.
		boolean hasCallTree = dr.readByte() == 1;
		if (hasCallTree) {
			if (isSynchronous()) {
				// Synchronous data gets a PayloadTreeNode root; ProbeNodeData is one subclass that
				// reports itself as synchronous.
				node = new PayloadTreeNode(0, (short) 0);
			} else {
				node = new CallTreeNode2(0, (short) 0);
			}
			node.readChildren(dr, owner);
		}

		if (isSynchronous()) {
			ProbeHandler.readDescriptors(dr, owner);
		}
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public boolean hasResult() {
		return false;
	}
}
