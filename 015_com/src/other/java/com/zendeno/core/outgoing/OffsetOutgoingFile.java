/*
 * Stores records of kinds whose length varies with their reference lists, keeping each record's
 * start offset in an OffsetTable. The table is loaded from and saved to outgoing.off plus the
 * kind's ordinal. The number of references in a record follows from the gap to the next record's
 * start, and readBody decodes them into visitor calls.
 */
package com.zendeno.core.outgoing;

import com.zendeno.core.heap.FieldDescriptor;
import com.zendeno.core.heap.ObjectKind;
import com.zendeno.core.storage.HeapSnapshot;
import com.zendeno.core.storage.io.table.OffsetTable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class OffsetOutgoingFile extends OutgoingFile
{
	OffsetTable offsets;

	public OffsetOutgoingFile(ObjectKind objecttype, File file, HeapSnapshot dataset)
	{
		super(objecttype, file, dataset);
	}

	@Override
	public void open(int i, int j) throws IOException
	{
		offsets = OffsetTable.create(i, j, 4);
		File file = offsetFileName();
		if(file != null && file.isFile())
			offsets.load(file);
		super.open(i, j);
	}

	protected File offsetFileName()
	{
		return new File(dir, "outgoing.off" + type.ordinal());
	}

	@Override
	public void close()
	{
		super.close();
		offsets.close();
	}

	@Override
	protected void createWriter() throws IOException
	{
		// Picks the writer by kind: classes keep only CLASS records, and kinds other than object
		// arrays pad the id file.
		if(type == ObjectKind.OBJECT_ARRAY)
			writer = new ObjectArrayWriter(this);
		else if(type == ObjectKind.CLASS)
			writer = new ClassOnlyWriter(this);
		else
			writer = new PaddedWriter(this);
	}

	@Override
	public void save() throws IOException
	{
		super.save();
		offsets.save(offsetFileName());
	}

	@Override
	protected int extraSize(int index, long offset)
	{
		// References take 4 bytes each after the fixed header: start 100, next start 136 and
		// recordSize 16 give (36 - 16) / 4 = 5.
		return (int)((endOf(index) - offset - recordSize) / 4L);
	}
	
	@Override
	public int countAt(int i)
	{
		if(i == -1)
			return 0;
		return extraSize(i, offsetFor(i));
	}


	@Override
	protected boolean readBody(RecordVisitor recordvisitor, ObjectRecord ObjectRecord, int i) throws IOException
	{
		int fieldIndex = 0;
		ArrayList arraylist = null;
		// For instances the loop skips non-reference fields, so fieldIndex names the field each
		// reference came from; for other records it is just the reference's position.
		if(ObjectRecord.getType() == ObjectKind.INSTANCE && ObjectRecord.getClassDesc() != null)
			arraylist = ObjectRecord.getClassDesc().getFields();
		for(int index = 0; index < i; index++)
		{
			if(arraylist != null)
				while(!((FieldDescriptor)arraylist.get(fieldIndex)).isReference())
					fieldIndex++;
			int ref = reader.readInt();
			boolean flag = false;
			// Values at or below -5 encode a flagged reference
			if(ref <= -5)
			{
				// Reverses the encoding, so -12 becomes 7 with the flag set.
				ref = -5 - ref;
				flag = true;
			}
			// A false from the visitor stops reading, and visit then skips endRecord.
			if(!recordvisitor.visitRef(ref, fieldIndex, flag))
				return false;
			fieldIndex++;
		}

		return true;
	}
	
	@Override
	protected long offsetFor(int index)
	{
		if(index < 0)
			throw new IndexOutOfBoundsException("outgoing: " + index);
		return offsets.get(index);
	}
	
	
}
