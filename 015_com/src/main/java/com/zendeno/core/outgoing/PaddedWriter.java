package com.zendeno.core.outgoing;

import com.zendeno.core.heap.HeapEntry;

import java.io.IOException;

public class PaddedWriter extends RecordWriter
{
	
	PaddedWriter(OffsetOutgoingFile outgoingfile) throws IOException
	{
		super(outgoingfile);
	}
	
	/**
	 * Keeps the id file positional, one id per index, so readOffset can seek straight to (index -
	 * firstIndex) * entrySize.
	 */
	@Override
	protected void writeDump(int i, HeapEntry heapentry) throws IOException
	{
		// Fill the id file with zeros for indices that have no record yet
		int j = (int)(i - owner.firstIndex - idStream.getCount() / owner.entrySize);
		// For example, firstIndex 10, two 4-byte ids written and i = 14 gives two zero ids.
		for(int k = 0; k < j; k++)
			dumpStream.writeId(0L);
		
		super.writeDump(i, heapentry);
	}
}
