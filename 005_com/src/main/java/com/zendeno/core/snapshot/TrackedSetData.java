/*
 * Abstract message that holds a set of profiled classes given at construction and kept by
 * reference. It expects a response but is not a request, and its readFrom reads nothing, so the
 * set comes only from the constructor.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.core.model.ClassData;

import java.io.IOException;
import java.util.Set;

abstract public class TrackedSetData extends ProfilingData
{
	private final Set<ClassData> profiledClasses;

	public TrackedSetData(Set<ClassData> profiledClasses)
	{
		this.profiledClasses = profiledClasses;
	}

	public Set<ClassData> getProfiledClasses()
	{
		return profiledClasses;
	}

	public boolean isRequest() {
		return false;
	}

	@Override
	public boolean expectsResponse() {
		return true;
	}

	@Override
	public void readFrom(AgentEvent in, int version) throws IOException {
	}
}
