/*
 * Reads class records. Each is a header of mapped class id, id, allocation time, instance count
 * and static count, then static field ids with marked primitive values, a list of id-plus-int
 * entries, a single id, and a second id list. traverse stores the header, records dataOffset, then
 * skips or visits the body. loadData rebuilds the static values in data, fills staticFields and
 * instanceFields from FieldEntry lists, and reads classLoaderRef.
 */
package com.zendeno.core.lists;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.DumpVisitor;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.heap.ClassDump;
import com.zendeno.core.heap.ClassInfo;
import com.zendeno.core.heap.FieldInfo;
import com.zendeno.core.heap.FieldEntry;

import java.io.IOException;
import java.util.ArrayList;

public class ObjectArrayReader extends ClassDump
{

	public ObjectArrayReader(ClassLookup<ClassInfo> lookup)
	{
		super(lookup);
	}

	public ObjectArrayReader()
	{
		this(null);
	}

	@Override
	public void traverse(HeapAnalysis analysis,
			DumpVisitor visitor,
			boolean useshallowsize) throws IOException
	{
		// The reader is taken from the analysis on every traversal, so the fields below are read
		// from its current position.
		reader = analysis.getObjectStore();
		classId = analysis.mapAddress(reader.readId());
		id = reader.readId();
		allocationTime = reader.readId();
		instanceCount = reader.readInt();
		staticCount = reader.readInt();
		dataOffset = reader.getPosition();
		dataLoaded = false;
		if (visitor == null)
		{
			skipData();
		} else
		{
			visitReferences(visitor);
		}

	}

	private void skipData() throws IOException
	{
		readStaticFields();
		int ofilen = reader.readInt();
		// Each entry is an id plus 4 bytes; for example, 3 entries with 8-byte ids skip 36 bytes.
		reader.skipBytes(ofilen * (reader.getIdSize() + 4));
		// A single id sits between the two lists.
		reader.skipBytes(reader.getIdSize());
		ofilen = reader.readInt();
		// The second list holds plain ids only.
		reader.skipBytes(ofilen * reader.getIdSize());
	}

	private void readStaticFields() throws IOException
	{
		int filen = reader.readInt();
		reader.skipBytes(filen * reader.getIdSize());
		// The flag decides whether primitive static values follow the ids.
		marked = reader.readBoolean();
		if (marked)
		{
			ArrayList<FieldInfo> ffields = getClassDesc().getStaticFields();
			for (FieldInfo ffield : ffields)
			{
				if (!ffield.isReference())
				{
					ffield.skipValue(reader);
				}
			}
		}
	}

	@Override
	protected void loadData(CommandReader input) throws IOException
	{
		// Clearing first makes a repeated load replace earlier content instead of appending to it.
		data.clear();
		staticFields.clear();
		instanceFields.clear();
		// The call order must match the stream: static values, then the pointer list into
		// staticFields, the class loader reference, and the object list into instanceFields.
		readLongValues(input);
		readPointerList(input);
		classLoaderRef.read(input);
		readObjectList(input);
	}

	private void readObjectList(CommandReader input) throws IOException
	{
		int count = input.readInt();
		for (int i = 0; i < count; i++)
		{
			FieldEntry p = new FieldEntry();
			p.read(input);
			instanceFields.add(p);
		}
	}
	private void readPointerList(CommandReader input) throws IOException
	{
		int count = input.readInt();
		for (int i = 0; i < count; i++)
		{
			FieldEntry p = new FieldEntry();
			p.read(input);
			staticFields.add(p);
		}
	}
	private void readLongValues(CommandReader input) throws IOException
	{
		final int count = input.readInt();
		Long[] boxes = new Long[count];
		for (int i = 0; i < count; i++)
		{
			boxes[i] = Long.valueOf(input.readId());
		}
		marked = input.readBoolean();
		int idIdx = 0;
		// Ids pair with reference static fields in order; primitives are read only when marked and
		// are null otherwise.
		for (FieldInfo ffield : getClassDesc().getStaticFields())
		{
			if (ffield.isReference())
			{
				data.add(boxes[idIdx++]);
			} else
			{
				if (marked)
				{
					data.add(ffield.readValue(input));
				} else
				{
					data.add(null);
				}
			}

		}
	}
}
