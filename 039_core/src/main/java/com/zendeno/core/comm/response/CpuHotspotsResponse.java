/*
 * Exposes a flat hotspot profile read from the stream. The base class builds the node tree, here
 * with isCallTree returning false, and this class then reads a trailing total time. getHotspots
 * copies the root's direct children into a new list, so changing that list does not change the
 * tree.
 */
package com.zendeno.core.comm.response;

import com.zendeno.api.platform.data.CpuHotspots;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.core.comm.CommInputStream;
import com.zendeno.core.data.CallNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CpuHotspotsResponse extends CpuResponseBase implements CpuHotspots {
	private long totalTime;

	public CallNode getProfile() {
		return this.getRoot();
	}

	@Override
	public List<ProfilingValue> getHotspots() {
		List<ProfilingValue> profiles = new ArrayList<>();
		this.getProfile().children();
		// Only the root's immediate children are collected, and deeper nodes are not flattened.
		// Each child is cast to CallNode.
		for (Iterator iterator = this.getProfile().children(); iterator.hasNext();) {
			profiles.add((CallNode) iterator.next());
		}
		return profiles;
	}

	@Override
	public long getTotalTime() {
		return this.totalTime;
	}

	@Override
	public void readFrom(CommInputStream in) throws IOException {
		super.readFrom(in);
		// The total time comes after the base-class data, so it has to be read after
		// super.readFrom.
		totalTime = in.readLong();
	}

	@Override
	protected boolean isCallTree() {
		return false;
	}

}
