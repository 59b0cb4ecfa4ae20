/*
 * Carries counts and sizes for one stats value, filled by copying a StatsValue or, in readFrom, by
 * reading a mapping and a truncation flag. Own and child figures are kept apart and summed by the
 * total getters. The error constructor also marks the result as truncated.
 */
package com.zendeno.core.comm.response;

import com.zendeno.core.comm.CommInputStream;
import com.zendeno.core.data.PayloadData;
import com.zendeno.core.util.collection.mapping.Mapping;
import com.zendeno.core.util.factory.Mappings;
import com.zendeno.core.values.StatsValue;

import java.io.IOException;

public class ObjectStatsResponse extends ResponseBase {
	private int startIndex;
	private int ownCount;
	private long ownSize;
	private int kind;
	private Long id;
	private int childCount;
	private long childSize;
	private PayloadData payload;
	private boolean flagged;
	/**
	 * Both times stay at -1 until their setters are called.
	 */
	private long startTime = -1;
	private long endTime = -1;
	private boolean truncated;
	private Mapping mapping;
	private Throwable error;

	public ObjectStatsResponse() {
	}

	public ObjectStatsResponse(boolean truncated) {
		this.truncated = truncated;
	}

	/**
	 * A null value leaves every field at its default, including a null id.
	 */
	public ObjectStatsResponse(StatsValue value) {
		if (value != null) {
			copyFrom(value);
		}
	}

	public ObjectStatsResponse(Throwable error) {
		this.error = error;
		truncated = true;
	}

	/**
	 * Copies the stats fields only. Times, truncation, mapping and error keep their current
	 * values.
	 */
	public void copyFrom(StatsValue value) {
		this.startIndex = value.getStartIndex();
		this.ownCount = value.getOwnCount();
		this.ownSize = value.getOwnSize();
		this.childCount = value.getChildCount();
		this.childSize = value.getChildSize();
		this.id = value.getId();
		this.flagged = value.isFlagged();
		this.payload = value.getPayload();
		this.kind = value.getKind();
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long time) {
		this.startTime = time;
	}

	public void setEndTime(long time) {
		this.endTime = time;
	}

	public long getEndTime() {
		return this.endTime;
	}

	/**
	 * Returns the start index copied from the StatsValue.
	 */
	public int getStateFlag() {
		return this.startIndex;
	}

	public int getTotalCount() {
		// The sum is int arithmetic, so 3 own plus 4 child gives 7, and a total past
		// Integer.MAX_VALUE wraps.
		return this.ownCount + this.childCount;
	}

	public long getTotalSize() {
		return this.ownSize + this.childSize;
	}

	public int getCount() {
		return this.ownCount;
	}

	public long getSize() {
		return this.ownSize;
	}

	public int getKind() {
		return this.kind;
	}

	public boolean hasId() {
		// Comparing the Long with 0 unboxes it, so this throws NullPointerException while id is
		// still null.
		return this.id != 0;
	}

	public Long getId() {
		return this.id;
	}

	public int getChildCount() {
		return this.childCount;
	}

	public long getChildSize() {
		return childSize;
	}

	public boolean hasPayload() {
		return this.payload != null;
	}

	public PayloadData getPayload() {
		return this.payload;
	}

	public boolean isFlagged() {
		return flagged;
	}

	public boolean isTruncated() {
		return truncated;
	}

	public Throwable getError() {
		return error;
	}

	public Mapping getMapping() {
		return mapping;
	}

	@Override
	public void readFrom(CommInputStream in) throws IOException {
		super.readFrom(in);
		// The header decides which mapping is created. Each entry then follows a true flag, a
		// false flag ends the entries, and the truncation flag comes last. Counts and sizes are
		// not read here.
		mapping = Mappings.create(in.readMappingHeader());
		while (in.readBoolean()) {
			mapping.add(in.readMappingEntry());
		}
		truncated = in.readBoolean();
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public boolean usesMapping() {
		return false;
	}

}
