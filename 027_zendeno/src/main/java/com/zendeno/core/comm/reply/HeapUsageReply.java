/*
 * Reads a set of per-class heap stats after the inherited set response. It then offers two
 * read-only views, one over the recorded stats set and one over the inherited entries.
 */
package com.zendeno.core.comm.reply;

import com.zendeno.api.platform.data.RecordedHeapUsage;
import com.zendeno.api.platform.structures.HeapValue;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.data.ClassHeapStats;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class HeapUsageReply extends AbstractSetResponse implements RecordedHeapUsage
{
	public Set<ClassHeapStats> getRecordedValues()
	{
		return heapValues;
	}

	public void read(DataReader input) throws IOException
	{
		super.read(input);
		readEntries(input, heapValues);
	}

	/**
	 * Although declared after read, this field is set by its initializer during construction, so
	 * the set exists before read fills it.
	 */
	private Set<ClassHeapStats> heapValues = new HashSet<ClassHeapStats>();

	public Set<HeapValue> getHeapValuesGC()
	{
		return Collections.<HeapValue>unmodifiableSet(getRecordedValues());
	}

	public Set<HeapValue> getHeapValuesLive()
	{
		return Collections.<HeapValue>unmodifiableSet(getEntries());
	}
}
