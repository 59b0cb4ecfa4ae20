/*
 * Reads instance records made of an id, four unused bytes, a class id, and an int length followed
 * by the field values in field order. traverse reads that header and takes instanceCount from the
 * class's instance size. readBody skips the block or visits its references, and loadData reads one
 * value per field.
 */
package com.zendeno.core.objects;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.DumpVisitor;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.heap.ClassInfo;
import com.zendeno.core.heap.FieldInfo;
import com.zendeno.core.heap.InstanceDump;

import java.io.IOException;

public class ObjectFieldReader extends InstanceDump
{

	public ObjectFieldReader(ClassLookup<ClassInfo> lookup)
	{
		super(lookup, null);
	}

	public ObjectFieldReader()
	{
		this(null);
	}

	@Override
	public void traverse(HeapAnalysis analysis,
			DumpVisitor visitor,
			boolean useshallowsize) throws IOException
	{
		reader = analysis.getObjectStore();
		id = reader.readId();
		// The four bytes between the id and the class id are not used.
		reader.skipBytes(4);
		classId = analysis.mapAddress(reader.readId());
		// The instance size comes from the class description, not from the record.
		instanceCount = this.getClassDesc().getInstanceSize();

		readBody(visitor);
	}

	@Override
	protected void readBody(DumpVisitor visitor) throws IOException
	{
		dataLoaded = false;
		dataOffset = reader.getPosition();
		if (visitor == null)
		{
			// The length prefix lets the whole field block be skipped in one step.
			int skip = reader.readInt();
			reader.skipBytes(skip);
		} else
		{
			// skip the length of the field data
			reader.skipBytes(4);
			visitor.visitStart(this, getClassDesc().countReferenceFields());
			for (FieldInfo f : getClassDesc().getAllFields())
			{
				if (f.isReference())
				{
					visitor.visitReference(this, reader.readId(), f.isStrong(), -1);
				} else
				{
					f.skipValue(reader);
				}
			}
		}
	}

	@Override
	protected void loadData(CommandReader input) throws IOException
	{
		// The length prefix is skipped on reader while the values come from input, one per field
		// in getAllFields order, so a data index equals a field index.
		reader.skipBytes(4);
		for (FieldInfo fld : getClassDesc().getAllFields())
		{
			data.add(fld.readValue(input));
		}
	}
}
