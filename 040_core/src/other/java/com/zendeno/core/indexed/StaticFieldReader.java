/*
 * Reads a class's static field values. From stored version 21 they carry an int byte length, which
 * is checked against the size expected from the field list before the values are read by
 * InstanceData. On a mismatch, the block is skipped and placeholders are stored instead.
 */
package com.zendeno.core.indexed;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.D.reader.InstanceData;
import com.zendeno.core.heap.FieldInfo;

import java.io.IOException;

public class StaticFieldReader extends InstanceData
{

	protected void readFieldValues() throws IOException
	{
		if (reader.getAnalysis().getStoredVersion() >= 21)
		{
			int listSize = reader.readInt();
			int size = 0;
			// When marked, every static field counts toward the expected size; otherwise only
			// reference fields do. For example, unmarked with two references at 8-byte ids and one
			// int gives 16.
			for (int i = 0; i < getClassDesc().getStaticFields().size(); i++)
			{
				FieldInfo sField = (FieldInfo)getClassDesc().getStaticFields().get(i);
				if(marked || sField.isReference())
					size += sField.getSize(reader.getIdSize());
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
				// On a mismatch, the whole block is skipped by its stated length, so the stream
				// stays aligned.
				reader.skipBytes(listSize);
				for (int i = 0; i < getClassDesc().getStaticFields().size(); i++)
				{
					if (((FieldInfo)getClassDesc().getStaticFields().get(i)).isReference())
					{
						// After a skip, references get NO_ID_BOXED and primitives null, keeping data
						// aligned with the static fields.
						data.add(HeapAnalysis.NO_ID_BOXED);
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
		if (reader.getAnalysis().getStoredVersion() >= 21)
		{
			int staticsSize = reader.readInt();
			// From version 21, resolveFields skips the static block in one step using its length
			// prefix.
			reader.skipBytes(staticsSize);
		} else
		{
			super.resolveFields();
		}
	}

}
