/*
 * Builds a RecordReader from StaticDataReader, InstanceDumpReader and ObjectArrayDump.
 */
package com.zendeno.core.heap.jvmti;

import com.zendeno.core.analysis.RecordReader;

public class ReaderFactory extends RecordReader
{
	public ReaderFactory()
	{
		super(new StaticDataReader(), new InstanceDumpReader(), new ObjectArrayDump());
	}
}
