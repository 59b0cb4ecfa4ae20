/*
 * Adds the agent's object-array layout on top of primitive array parsing; here elements form a
 * marked list rather than a fixed-length block. From level 31 each element is preceded by a
 * positive int, and a non-positive int ends the list. Below that level, each element is preceded
 * by a true boolean, and false ends it. Arrays of any other kind fall through to
 * PrimitiveArrayDump.
 */
package com.zendeno.core.heap.jvmti;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.RecordVisitor;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.heap.io.DataReader;
import com.zendeno.core.heap.legacy.PrimitiveArrayDump;

import java.io.IOException;

public class ObjectArrayDump extends PrimitiveArrayDump
{
	/**
	 * Count read from the header at level 31 or higher, and -1 below it; getLength returns it for
	 * object arrays.
	 */
	private int elementCount;

	@Override
	protected void loadValues(DataReader reader, int version) throws IOException
	{
		HeapObjectType kind = getKind();
		boolean nextFormat = this.reader.getHeap().getMinHeapSize() >= 31;
		if (kind == HeapObjectType.OBJECT_ARRAY)
		{
			// At level 31 the leading ints are read and dropped, so values holds ids in stream
			// order. Old-format loading stops at 10000 elements. length becomes the number of ids
			// loaded.
			while ((nextFormat && this.reader.readInt() > 0)
				|| (!nextFormat && this.reader.readBoolean() && values.size() < 10000))
			{
				values.add(this.reader.readId());
			}
			length = values.size();
		}
		else
		{
			super.loadValues(reader, version);
		}
	}

	@Override
	public long readValue(AgentDataOutput output, int startIndex, long maxElements) throws IOException
	{
		if (getKind() == HeapObjectType.OBJECT_ARRAY)
		{
			// The whole list from dataOffset is written out, keeping the leading ints in the newer
			// format, and the method returns -1.
			reader.seek(dataOffset);
			boolean nextFormat = reader.getHeap().getMinHeapSize() >= 31;
			if (nextFormat)
			{
				int index = reader.readInt();
				while (index > 0)
				{
					output.writeInt(index);
					output.writeId(reader.readId());
					index = reader.readInt();
				}
			}
			else
			{
				while (reader.readBoolean())
				{
					output.writeId(reader.readId());
				}
			}
			return -1;
		}
		else
		{
			return super.readValue(output, startIndex, maxElements);
		}
	}

	@Override
	protected void parseHeader(HeapAnalysis vm, RecordVisitor visitor, boolean shallow) throws IOException
	{
		if (getKind() == HeapObjectType.OBJECT_ARRAY)
		{
			boolean nextFormat = reader.getHeap().getMinHeapSize() >= 31;
			if (nextFormat)
			{
				elementCount = reader.readInt();
			}
			else
			{
				elementCount = -1;
			}
			truncated = false;
			dataOffset = reader.getPosition();
			length = 0;
			// When visiting or when shallow is set, every element is walked, leaving the reader
			// after the array; otherwise counting stops at 1000 elements.
			if (visitor != null || shallow)
			{
				if (visitor != null) visitor.visitIndexed(this, -1);
				while ((nextFormat && reader.readInt() > 0)
					|| !nextFormat && reader.readBoolean())
				{
					length++;
					if (visitor != null)
					{
						visitor.visitSized(this, reader.readId(), false, -1);
					}
					else
					{
						reader.skipBytes(reader.getIdSize());
					}
				}
			}
			else
			{
				while (((nextFormat && reader.readInt() > 0)
					|| (!nextFormat && reader.readBoolean()))
					&& length < 1000)
				{
					length++;
					reader.skipBytes(reader.getIdSize());
				}
			}
		}
		else
		{
			// Below level 41 a size int comes before the primitive header; only a positive value
			// replaces dataSize.
			if (vm.getMinHeapSize() < 41)
			{
				int size = reader.readInt();
				if (size > 0) dataSize = size;
			}
			super.parseHeader(vm, visitor, shallow);
		}
	}

	@Override
	public int getLength()
	{
		if (kind == HeapObjectType.OBJECT_ARRAY) return elementCount;
		return super.getLength();
	}
}
