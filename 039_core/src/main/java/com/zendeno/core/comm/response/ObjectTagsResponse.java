/*
 * Reads a flag-terminated sequence of metric sets and keeps only those that report themselves
 * valid. Invalid sets are still read in full, so the stream stays aligned. The list is created
 * once, so a second readFrom appends to the earlier results.
 */
package com.zendeno.core.comm.response;

import com.zendeno.core.comm.CommInputStream;
import com.zendeno.core.data.MetricSet;

import java.io.IOException;
import java.util.ArrayList;

public class ObjectTagsResponse extends ResponseBase {
	private ArrayList<MetricSet> tags = new ArrayList<MetricSet>();

	public ArrayList<MetricSet> getTags() {
		return this.tags;
	}

	@Override
	public void readFrom(CommInputStream in) throws IOException {
		super.readFrom(in);
		while (in.readBoolean()) {
			MetricSet tag = new MetricSet();
			tag.readFrom(in);
			if (tag.isValid()) {
				this.tags.add(tag);
			}
		}
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public boolean usesMapping() {
		return true;
	}
}
