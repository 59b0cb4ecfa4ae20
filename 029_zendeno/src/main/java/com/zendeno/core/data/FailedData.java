/*
 * Base for data that carries only a failure: read consumes nothing, and no result or read-only
 * state is reported. These methods are final, so subclasses cannot change them.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;

import java.io.IOException;

public abstract class FailedData extends ProfilingData {

	protected FailedData() {
	}

	protected FailedData(Throwable e) {
		super(e);
	}

	@Override
	public final void read(DataReader dr, int protocolVersion) throws IOException {
	}

	@Override
	public final boolean hasResult() {
		return false;
	}

	@Override
	public final boolean isReadOnly() {
		return false;
	}

}
