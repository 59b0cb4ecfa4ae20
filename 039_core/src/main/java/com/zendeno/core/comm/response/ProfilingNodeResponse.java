/*
 * Reads at most one call node, which is present only when a marker byte equals 1. Otherwise
 * getNode returns null.
 */
package com.zendeno.core.comm.response;

import com.zendeno.core.comm.CommInputStream;
import com.zendeno.core.data.CallNode;
import com.zendeno.core.data.PayloadRecord;

import java.io.IOException;

public class ProfilingNodeResponse extends ResponseBase {
	private CallNode node;

	public CallNode getNode() {
		return node;
	}

	@Override
	public void readFrom(CommInputStream in) throws IOException {
		super.readFrom(in);
		if (in.readByte() == 1) {
			if (useExtendedNode()) {
				node = new PayloadRecord();
			} else {
				node = new CallNode();
			}
			node.readFrom(in);
		}
	}

	/**
	 * A subclass that returns true here makes readFrom build a PayloadRecord instead of a plain
	 * CallNode. Both are filled by the same node readFrom call.
	 */
	protected boolean useExtendedNode() {
		return false;
	}

	@Override
	public boolean usesMapping() {
		return false;
	}

	@Override
	public boolean isReady() {
		return false;
	}
}
