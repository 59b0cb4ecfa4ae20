/*
 * Call tree entry for the part of a hot spot that the child nodes do not cover. It reports a count
 * of one and carries the leftover value and count as its unattributed figures.
 */
package com.zendeno.frontend.probehotspots;

import com.zendeno.core.model.CallTreeData;

public class UnattributedNode extends CallTreeData.CallTreeEntry {

	private long value;
	private int count;

	public UnattributedNode(CallTreeData data, long unattributedValue, int unattributedCount) {
		super(data);
		this.value = unattributedValue;
		this.count = unattributedCount;
	}

	@Override
	public Long getCount() {
		return 1L;
	}

	@Override
	public int getUnattributedCount() {
		return count;
	}

	@Override
	public long getUnattributedValue() {
		return value;
	}

}
