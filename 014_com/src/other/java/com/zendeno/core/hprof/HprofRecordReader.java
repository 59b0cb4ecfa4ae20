/*
 * Turns the unsigned one-byte tag that starts each heap sub-record into a record kind and plugs
 * the class, instance and array readers into the shared RecordReader base.
 */
package com.zendeno.core.hprof;

import com.zendeno.core.calltree.ArrayType2;
import com.zendeno.core.analysis.RecordReader;
import com.zendeno.core.heap.hprof.records.HprofArrayReader;
import com.zendeno.core.heap.hprof.records.HprofClassReader;
import com.zendeno.core.heap.hprof.records.HprofInstanceReader;
import com.zendeno.core.heapfile.DataReader;

import java.io.IOException;

public class HprofRecordReader extends RecordReader
{
	public HprofRecordReader()
	{
		super(new HprofClassReader(), new HprofInstanceReader(), new HprofArrayReader());
	}

	@Override
	protected void readHeader(DataReader f, Header header) throws IOException
	{
		// Read unsigned so that tag 195 stays positive and can match its case.
		header.tag = f.readUnsignedByte();
		header.kind = toDumpType(header.tag);
	}
	
	/**
	 * Tags 35 and 195 both give BYTE_ARRAY. Any tag outside 32–35 and 195 throws and stops the
	 * read.
	 */
	private ArrayType2 toDumpType(int tag)
	{
		switch (tag)
		{
			case 32:
				return ArrayType2.CLASS;
			case 33:
				return ArrayType2.INSTANCE;
			case 34:
				return ArrayType2.OBJECT_ARRAY;
			case 35:
			case 195:
				return ArrayType2.BYTE_ARRAY;
			default:
				throw new RuntimeException("unknown hprof dump type " + tag);
		}
	}
}
