/*
 * Adapts a thread record into per-thread sample data, scaling start and end times by 10000 and
 * handing out its offset and state buffers. Offsets are stored relative to a base offset given at
 * construction and are shifted back when read out. getOffsets and getBytes each hand over their
 * buffer once and then drop it.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.probe.structures.ThreadRecord;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class ThreadSamples extends ThreadRecord implements ThreadSampleData {
	private Long cachedTime;
	private int offset;
	private int lastOffset;

	public ThreadSamples(int offset) {
		this.offset = offset;
	}

	/**
	 * Boxes the record timestamp on first call and reuses it afterwards.
	 */
	public Long getTime() {
		if (cachedTime == null) {
			cachedTime = _Long.valueOf(getTimestamp());
		}
		return cachedTime;
	}

	public String getName() {
		return getNameNode() != null ? getNameNode().getText() : "<null>";
	}

	public int getStartSeconds() {
		return (int)(getStartTime() / 10000);
	}

	public int getEndSeconds() {
		return (int)(getEndTime() / 10000);
	}

	public int getLastOffset() {
		// A nonzero end wins; otherwise the value set through setLastOffset is used.
		int endSeconds = getEndSeconds();
		if (endSeconds != 0) {
			return endSeconds;
		}
		return lastOffset;
	}

	public void setLastOffset(int lastOffset) {
		this.lastOffset = lastOffset;
	}

	/**
	 * Returns the offsets shifted by the base offset and releases the buffer.
	 */
	public int[] getOffsets() {
		// Adds the base offset to each entry, then nulls the list, so only the first call finds
		// data.
		int[] offsets = offsetList.toIntArray();
		for (int i = 0; i < offsets.length; i++) {
			offsets[i] += offset;
		}
		offsetList = null;
		return offsets;
	}

	public byte[] getBytes() {
		byte[] bytes = byteList.toByteArray();
		byteList = null;
		return bytes;
	}

	/**
	 * Overwrites the first state byte with 3 and the first offset with max(start, seconds) minus
	 * the base offset. Example: start 50, seconds 40, base 10 gives 40.
	 */
	public void trimTo(int seconds) {
		getStateData().setByte(0, (byte)3);
		getOffsetData().setInt(0, Math.max(getStartSeconds(), seconds) - offset);
	}
}
