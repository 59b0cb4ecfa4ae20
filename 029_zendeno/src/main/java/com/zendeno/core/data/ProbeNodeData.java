/*
 * Single-node data marked synchronous, so its read builds a payload tree and reads probe
 * descriptors.
 */
package com.zendeno.core.data;

import com.zendeno.core.analysis.BaseConnection;

public class ProbeNodeData extends SingleNodeData {

	public ProbeNodeData(BaseConnection owner) {
		super(owner);
	}

	@Override
	public boolean isSynchronous() {
		return true;
	}

}
