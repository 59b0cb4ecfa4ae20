package com.zendeno.core.comm.response;

import com.zendeno.core.comm.CommInputStream;
import com.zendeno.core.data.CallNode;
import com.zendeno.core.data.PayloadRecord;

import java.io.IOException;

/**
 * Base of the CPU answers read from the agent: a marker byte 1 and the root node of the tree, or a
 * zero byte for no tree. Call trees carry payload records, hotspot lists plain call nodes, whose
 * children are the hotspots. Subclasses read their own fields after super.readFrom.
 */
public abstract class CpuResponseBase extends ResponseBase {
	private CallNode root;

	public CallNode getRoot() {
		return root;
	}

	@Override
	public void readFrom(CommInputStream in) throws IOException {
		super.readFrom(in);
		if (in.readByte() == 1) {
			root = isCallTree() ? new PayloadRecord() : new CallNode();
			root.readFrom(in);
		}
	}

	/**
	 * Whether the answer is a call tree rather than a flat list of hotspots.
	 */
	protected abstract boolean isCallTree();

	@Override
	public boolean usesMapping() {
		return false;
	}

	@Override
	public boolean isReady() {
		return false;
	}
}
