/*
 * From version 21, static field data is prefixed with its byte length, which lets this reader
 * check the block and skip it in one step. describeClass compares that length with the sum of the
 * fields' value sizes and, on a mismatch, skips the block and fills placeholder values. Earlier
 * versions fall back to ObjectDataReader.
 */
package com.zendeno.core.e.dumps;

import com.zendeno.core.dump.FieldInfo;
import com.zendeno.core.e.heap.ObjectDataReader;
import com.zendeno.core.io.DumpWriter;

import java.io.IOException;

public class StaticDataReader extends ObjectDataReader
{
	@Override
	protected void describeClass() throws IOException
	{
		if (stream.getReader().getVersion() >= 21)
		{
			int size = stream.readInt();
			// Counts the same fields the parent reads: all of them when hasValues is set,
			// otherwise only object-typed ones.
			int expectedSize = 0;
			for (int i = 0; i < getClassDesc().getFields().size(); i++)
			{
				FieldInfo field = (FieldInfo) getClassDesc().getFields().get(i);
				if (hasValues || field.isObjectType())
				{
					expectedSize += field.getValueSize(stream.getIdSize());
				}
			}

			if (expectedSize != size)
			{
				if (DumpWriter.DEBUG)
					System.err.println("Skipping static data of " + getClassDesc().getName());
				stream.skipBytes(size);

				// Adds one placeholder per field so values still lines up with the field list:
				// SKIPPED_VALUE for object fields, null for the rest.
				for (int i = 0; i < getClassDesc().getFields().size(); i++)
				{
					FieldInfo field = (FieldInfo) getClassDesc().getFields().get(i);
					if (field.isObjectType())
						values.add(DumpWriter.SKIPPED_VALUE);
					else
						values.add(null);
				}
			}
			else
				super.describeClass();
		}
		else
			super.describeClass();
	}

	@Override
	protected void skipValues() throws IOException
	{
		if (stream.getReader().getVersion() >= 21)
		{
			int size = stream.readInt();
			// The length prefix is enough to skip the block without looking at the fields.
			stream.skipBytes(size);
		}
		else
			super.skipValues();
	}
}
