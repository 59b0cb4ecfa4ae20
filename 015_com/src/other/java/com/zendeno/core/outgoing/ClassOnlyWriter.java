/*
 * Passes only CLASS records to the base writer. Each writeRecord sets the skip flag, so refs and
 * flushes that follow a non-class record are dropped too. This requires writeRecord to be called
 * before that record's refs.
 */
package com.zendeno.core.outgoing;

import com.zendeno.core.heap.HeapEntry;
import com.zendeno.core.heap.ObjectKind;

import java.io.IOException;

public class ClassOnlyWriter extends RecordWriter
{
	private boolean skip;

	ClassOnlyWriter(OffsetOutgoingFile outgoingfile) throws IOException
	{
		super(outgoingfile);
	}

	@Override
	public void flush() throws IOException
	{
		if(!skip)
			super.flush();
	}

	@Override
	public void writeRef(int i, int j, boolean flag) throws IOException
	{
		if(!skip)
			super.writeRef(i, j, flag);
	}

	@Override
	public void writeRecord(int i, HeapEntry heapentry, int j, long l) throws IOException
	{
		skip = heapentry.getType() != ObjectKind.CLASS;
		if(!skip)
			super.writeRecord(i, heapentry, j, l);
	}
}
