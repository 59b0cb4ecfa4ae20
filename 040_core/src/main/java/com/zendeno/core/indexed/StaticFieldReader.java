package com.zendeno.core.indexed;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.D.reader.InstanceData;
import com.zendeno.core.heap.FieldDescriptor;

import java.io.IOException;

public class StaticFieldReader extends InstanceData
{

	protected void readFieldValues() throws IOException
	{
		// Heaps whose max id is at least 21 have a byte length before the static values, so bad
		// data can be skipped as a whole.
		if (reader.getHeap().getMaxId() >= 21)
		{
			int listSize = reader.readInt();
			int size = 0;
			for (int i = 0; i < getClassDesc().getStaticFields().size(); i++)
			{
				FieldDescriptor sField = (FieldDescriptor)getClassDesc().getStaticFields().get(i);
				// Primitive values count toward the expected size only when marked, since
				// otherwise only references were written.
				if(marked || sField.isReference())
					size += sField.sizeFor(reader.idSize());
			}
			if (size == listSize)
			{
				super.readFieldValues();
			} else
			{
				if (HeapAnalysis.debugHeapDump)
				{
					System.err.println("Skipping static data of " + getClassDesc().getName());
				}
				reader.skipBytes(listSize);
				for (int i = 0; i < getClassDesc().getStaticFields().size(); i++)
				{
					if (((FieldDescriptor)getClassDesc().getStaticFields().get(i)).isReference())
					{
						// After a skip, references get NO_LONG and primitives null, keeping data
						// aligned with the static fields.
						data.add(HeapAnalysis.NO_LONG);
					} else
					{
						data.add(null);
					}
				}
			}
		} else
		{
			super.readFieldValues();
		}
	}


	protected void resolveFields() throws IOException
	{
		if (reader.getHeap().getMaxId() >= 21)
		{
			int staticsSize = reader.readInt();
			reader.skipBytes(staticsSize);
		} else
		{
			super.resolveFields();
		}
	}

}
