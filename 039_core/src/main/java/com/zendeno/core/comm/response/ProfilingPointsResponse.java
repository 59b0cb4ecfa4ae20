/*
 * Wraps a list of profiling points passed to the constructor. Nothing is read from the stream, and
 * getPoints returns the same list it was given.
 */
package com.zendeno.core.comm.response;

import com.zendeno.core.data.ProfilingPoint;

import java.util.List;

public class ProfilingPointsResponse extends ResponseBase {

	private List<ProfilingPoint> points;

	public ProfilingPointsResponse(List<ProfilingPoint> points) {
		this.points = points;
	}

	public List<ProfilingPoint> getPoints() {
		return points;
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
