/*
 * Counts heap entries per ObjectKind, then lays the kinds out as consecutive blocks of global
 * indices in ordinal order and opens one OutgoingFile per block. The expected sequence is add for
 * every entry, computeOffsets, nextOffset for every entry, then open, finishWriting and save. read
 * and write persist only the counts.
 */
package com.zendeno.core.outgoing;

import com.zendeno.core.heap.HeapEntry;
import com.zendeno.core.heap.ObjectKind;
import com.zendeno.core.storage.HeapSnapshot;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;

public class ObjectIndex
{	
	private static final ObjectKind[] TYPES = ObjectKind.values();
	private long count;
	
	private final int[] counts = new int[TYPES.length];
	private final transient int[] offsets = new int[TYPES.length];
	private final OutgoingFile[] writers = new OutgoingFile[TYPES.length];
	
	public void add(HeapEntry heapentry)
	{
		count++;
		counts[heapentry.getType().ordinal()]++;
	}
	
	public void computeOffsets()
	{
		// The limit keeps the total within int range, since getCount and write cast it.
		if(count > 2147483640L)
			throw new RuntimeException("Instance count " + count + " is too large. Please report this incident to support@vendor.example");
		
		int i = 0;
		// Turns the counts into block start indices: counts 3, 0, 5 give offsets 0, 3, 3.
		for(int j = 0; j < counts.length; j++)
		{
			offsets[j] = i;
			i += counts[j];
		}
		
	}
	
	public int getCount()
	{
		return(int) count;
	}
	
	public int nextOffset(HeapEntry heapentry)
	{
		// Post-increments, so each call hands out the next free index in that kind's block and the
		// offsets array is consumed as it goes.
		return offsets[heapentry.getType().ordinal()]++;
	}
	
	public ObjectKind typeAt(int i)
	{
		if(i == -1)
			return null;
		
		int j = 0;
		// Walks the cumulative counts: with counts 3, 0, 5, index 4 passes totals 3 and 3 and
		// stops at 8, giving the third kind; index 8 throws.
		for(int k = 0; k < counts.length; k++)
		{
			j += counts[k];
			if(j > i)
				return TYPES[k];
		}
		
		throw new IllegalArgumentException("index too large: " + i + ", " + j);
	}
	
	public OutgoingFile writerAt(int i)
	{
		ObjectKind objecttype = typeAt(i);
		return objecttype == null ? null : writers[objecttype.ordinal()];
	}
	
	public void open(File file, HeapSnapshot dataset) throws IOException
	{
		int i = 0;
		for(int j = 0; j < TYPES.length; j++)
		{
			ObjectKind objecttype = TYPES[j];
			OutgoingFile outgoingfile;
			// Primitive kinds get fixed-stride record files; other kinds need an offset table for
			// their variable-length reference lists.
			if(objecttype.isPrimitive())
				outgoingfile = new OutgoingFile(objecttype, file, dataset);
			else
				outgoingfile = new OffsetOutgoingFile(objecttype, file, dataset);
			outgoingfile.open(i, counts[j]);
			i += counts[j];
			
			writers[objecttype.ordinal()] = outgoingfile;
		}
		
	}
	
	public void finishWriting() throws IOException
	{
		for(OutgoingFile outgoingfile : writers)
			outgoingfile.finish();
	}
	
	public void close()
	{
		for(OutgoingFile outgoingfile : writers)
			if(outgoingfile != null)
				outgoingfile.close();
		
	}
	
	public void read(DataInput datainput) throws IOException
	{
		count = datainput.readInt();
		for(int i = 0; i < counts.length; i++)
			counts[i] = datainput.readInt();
		
	}
	
	public void write(DataOutput dataoutput) throws IOException
	{
		dataoutput.writeInt(getCount());
		for(int i : counts)
			dataoutput.writeInt(i);
		
	}
	
	public void save(File file) throws IOException
	{
		for(OutgoingFile outgoingfile : writers)
			outgoingfile.save();
		
	}
}
