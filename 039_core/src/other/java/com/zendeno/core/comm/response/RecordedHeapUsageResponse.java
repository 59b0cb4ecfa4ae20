/*
 * Reads recorded heap values, after the base data, into a set this instance keeps. getHeapValuesGC
 * passes that set to a new HeapValueSet, while getHeapValuesLive does the same with the base
 * class's current values.
 */
package com.zendeno.core.comm.response;

import com.zendeno.api.platform.data.RecordedHeapUsage;
import com.zendeno.api.platform.structures.HeapValue;
import com.zendeno.core.comm.CommInputStream;
import com.zendeno.core.comm.connection.HeapValueSet;
import com.zendeno.core.data.HeapEntry;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class RecordedHeapUsageResponse extends HeapUsageResponseBase implements RecordedHeapUsage {
	public Set<HeapEntry> getLiveHeapValues() {
		return this.heapValues;
	}

	@Override
	public void readFrom(CommInputStream in) throws IOException {
		super.readFrom(in);
		// The set is created along with the instance, so repeated reads add to the same set.
		readHeapValues(in, this.heapValues);
	}

	private Set<HeapEntry> heapValues = new HashSet<>();

	@Override
	public Set<HeapValue> getHeapValuesGC() {
		return new HeapValueSet(getLiveHeapValues());
	}

	@Override
	public Set<HeapValue> getHeapValuesLive() {
		return new HeapValueSet(getCurrentHeapValues());
	}
}
