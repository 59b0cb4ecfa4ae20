/*
 * Profiling data with no payload: read consumes nothing, yet it reports a result and counts as
 * read-only.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;

import java.io.IOException;

public class MarkerData extends ProfilingData {

	@Override
	public boolean hasResult() {
		return true;
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public void read(DataReader dr, int protocolVersion) throws IOException {
	}

}
