/*
 * Reads one call tree into a fresh root, using a payload-capable root when isSynchronous is true
 * and a plain one otherwise. A leading byte 1 means children follow, and synchronous data also
 * carries probe descriptors after the tree.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.core.analysis.BaseConnection;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.heap2.PayloadTreeNode;

import java.io.IOException;

public abstract class NodeData extends ProfilingData {

	private BaseConnection connection;

	private CallTreeNode2 node;

	protected NodeData(BaseConnection connection, CallTreeNode2 node) {
		this.connection = connection;
		this.node = node;
	}

	protected NodeData(BaseConnection connection) {
		this.connection = connection;
	}

	public CallTreeNode2 getNode() {
		return node;
	}

	@Override
	public void read(DataReader dr, int protocolVersion) throws IOException {
		// The root is created even when no tree follows, so getNode is non-null after read;
		// SingleNodeData, by contrast, leaves its node unset in that case.
		if (isSynchronous()) {
			node = new PayloadTreeNode(0, (short) 0);
		} else {
			node = new CallTreeNode2(0, (short) 0);
		}
		boolean hasCallTree = dr.readByte() == 1;
		if (hasCallTree) {
			node.readChildren(dr, connection);
		}
		if (isSynchronous()) {
			ProbeHandler.readDescriptors(dr, connection);
		}
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public boolean hasResult() {
		return true;
	}
}
