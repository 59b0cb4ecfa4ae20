/*
 * Static-value handling for newer dumps. From level 21 the static block starts with a byte count,
 * which is checked against the sizes the class's static fields should take before anything is
 * parsed.
 */
package com.zendeno.core.heap.jvmti;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.calltree.FieldDescriptor;
import com.zendeno.core.heap.legacy.ObjectFieldsReader;

import java.io.IOException;

public class StaticDataReader extends ObjectFieldsReader
{
	@Override
	protected void readFieldValues() throws IOException
	{
		if (reader.getHeap().getMinHeapSize() >= 21)
		{
			int dataSize = reader.readInt();

			int expectedSize = 0;
			for (int i = 0; i < getClassData().getStaticFields().size(); i++)
			{
				FieldDescriptor field = (FieldDescriptor) getClassData().getStaticFields().get(i);

				if (hasValues || field.isObjectType())
					expectedSize += field.getValueSize(reader.getIdSize());
			}

			// On a mismatch the block is skipped whole and each static field gets a placeholder:
			// SKIPPED for object fields and null for primitives, so values still has one slot per
			// field.
			if (expectedSize != dataSize)
			{
				if (HeapAnalysis.verbose)
				{
					System.err.println("Skipping static data of " + getClassData().getClassName());
				}
				reader.skipBytes(dataSize);
				for (int i = 0; i < getClassData().getStaticFields().size(); i++)
				{
					FieldDescriptor field = (FieldDescriptor) getClassData().getStaticFields().get(i);
					if (field.isObjectType())
					{
						values.add(HeapAnalysis.SKIPPED);
					}
					else
					{
						values.add(null);
					}
				}
			}
			else
			{
				super.readFieldValues();
			}
		}
		else
		{
			super.readFieldValues();
		}
	}

	@Override
	protected void skipFieldValues() throws IOException
	{
		if (reader.getHeap().getMinHeapSize() >= 21)
		{
			// The byte count lets the whole block be skipped without walking the fields.
			int dataSize = reader.readInt();
			reader.skipBytes(dataSize);
		}
		else
		{
			super.skipFieldValues();
		}
	}
}
