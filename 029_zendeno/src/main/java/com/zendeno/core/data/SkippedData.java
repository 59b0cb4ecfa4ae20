/*
 * Placeholder data whose read consumes nothing and which reports neither a result nor a read-only
 * state.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;

import java.io.IOException;

public class SkippedData extends ProfilingData {

	@Override
	public void read(DataReader dr, int protocolVersion) throws IOException {
	}

	@Override
	public boolean hasResult() {
		return false;
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}
}
