package com.zendeno.core.e.aggregate;

import com.zendeno.core.heap2.ReferenceType;
import com.zendeno.core.model.frame.StackFrame;

import java.util.Objects;

/**
 * Reusable key that is set up for every reference while a tree is merged; it finds the
 * {@link Node} with the same type, key, end key and depth in a map of nodes.
 */
public class ReferenceSink implements StackFrame {

	private ReferenceType type;
	private long key;
	private long endKey;
	private int depth;

	public void accept(ReferenceType type, long key, long endKey, int depth) {
		this.type = type;
		this.key = key;
		this.endKey = endKey;
		this.depth = depth;
	}

	@Override
	public ReferenceType getStyleSource() {
		return type;
	}

	@Override
	public long getStartTime() {
		return key;
	}

	@Override
	public long getEndTime() {
		return endKey;
	}

	@Override
	public int getDepth() {
		return depth;
	}

	@Override
	public boolean equals(Object o) {
		return sameFrame(this, o);
	}

	@Override
	public int hashCode() {
		return frameHash(this);
	}

	static boolean sameFrame(StackFrame frame, Object o) {
		if (frame == o)
			return true;
		if (!(o instanceof StackFrame other))
			return false;
		return frame.getStyleSource() == other.getStyleSource() && frame.getStartTime() == other.getStartTime()
				&& frame.getEndTime() == other.getEndTime() && frame.getDepth() == other.getDepth();
	}

	static int frameHash(StackFrame frame) {
		return Objects.hash(frame.getStyleSource(), frame.getStartTime(), frame.getEndTime(), frame.getDepth());
	}
}
