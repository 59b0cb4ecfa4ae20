/*
 * Reads primitive arrays from agent dumps and serves slices of their data from the file. read
 * parses the record header, then parseHeader records dataOffset, reads the hasValues flag (absent
 * for object arrays) and the length, and visits or skips the elements. Later copies seek back to
 * dataOffset, step over the length int and the flag byte, and read from the element position.
 */
package com.zendeno.core.heap.legacy;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.RecordReader;
import com.zendeno.core.analysis.RecordVisitor;
import com.zendeno.core.calltree.ArrayElement;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.heap.io.DataReader;
import com.zendeno.core.util.io.FileChecksums;

import java.io.IOException;

public class PrimitiveArrayDump extends ArrayElement
{
	public PrimitiveArrayDump()
	{
		super(null, null);
	}

	@Override
	public void read(HeapAnalysis vm, HeapAnalysis.ReadMode mode, RecordVisitor visitor, boolean withHeader, RecordReader.Header header) throws IOException
	{
		setKind(header.kind);
		reader = vm.getLoader();
		instance = vm.readName(reader.readU4());
		address = reader.readId();
		if (vm.getMinHeapSize() >= 41)
		{
			if (vm.isNoInstanceFilter()) index = vm.getIndexOf(reader.readU4());
			// From level 41 the stored count is multiplied by 4 to give dataSize.
			dataSize = 4 * reader.readInt();
			if (vm.isNoClassFilter()) serial = reader.readInt();
		}
		else
		{
			index = vm.getIndexOf(reader.readU4());
			dataSize = reader.readInt();
			serial = reader.readInt();
		}
		parseHeader(vm, visitor, withHeader);
	}

	@Override
	protected void loadValues(DataReader reader, int version) throws IOException
	{
		HeapObjectType kind = getKind();
		// Object arrays have no flag byte and always count as having values.
		hasValues = true;
		if (kind != HeapObjectType.OBJECT_ARRAY) hasValues = reader.readBoolean();
		length = reader.readInt();
		if (hasValues)
		{
			readElements(reader, values, kind, length);
		}
	}

	@Override
	public long readValue(AgentDataOutput out, int index, long maxElements) throws IOException
	{
		if (hasValues)
		{
			// The position is dataOffset plus 4 for the length, plus 1 for the flag unless the
			// array holds objects, plus index times the element size. For example, ints from index
			// 3 start at dataOffset + 5 + 12.
			reader.seek(dataOffset + 4 + (kind == HeapObjectType.OBJECT_ARRAY ? 0 : 1) + index * getElementSize());
			long l = remainingLength(index, maxElements);
			FileChecksums.copyTo(reader, out, l * getElementSize());
			return l;
		}
		return -1;
	}

	/**
	 * Counts the elements available from startIndex, capped at 10000 for non-object arrays and at
	 * maxElements, and never negative. For example, length 20000, start 9990 and max 50 give
	 * min(50, 10) = 10.
	 */
	public long remainingLength(int startIndex, long maxElements)
	{
		int l = length;
		if (l > 10000 && kind != HeapObjectType.OBJECT_ARRAY) l = 10000;
		return Math.max(0, Math.min(maxElements, l - startIndex));
	}

	@Override
	public byte[] copyBytes(int startIndex, int maxElements)
	{
		// -1 means as many elements as remain; an array without values then returns null.
		if (maxElements == -1)
		{
			if (!hasValues)
			{
				return null;
			}
			maxElements = (int) remainingLength(startIndex, Long.MAX_VALUE);
		}
		byte[] result = new byte[maxElements];
		reader.seek(dataOffset + 4 + (kind == HeapObjectType.OBJECT_ARRAY ? 0 : 1) + startIndex * getElementSize());
		reader.readFully(result);
		return result;
	}

	@Override
	public char[] copyChars(int startIndex, int maxElements)
	{
		if (maxElements == -1)
		{
			if (!hasValues)
			{
				return null;
			}
			maxElements = (int) remainingLength(startIndex, Long.MAX_VALUE);
		}
		char[] result = new char[maxElements];
		reader.seek(dataOffset + 4 + (kind == HeapObjectType.OBJECT_ARRAY ? 0 : 1) + startIndex * getElementSize());
		for (int i = 0; i < result.length; i++)
		{
			result[i] = reader.readChar();
		}
		return result;
	}

	protected void parseHeader(HeapAnalysis vm, RecordVisitor visitor, boolean shallow) throws IOException
	{
		truncated = false;
		dataOffset = reader.getPosition();

		HeapObjectType kind = getKind();
		hasValues = true;
		if (kind != HeapObjectType.OBJECT_ARRAY) hasValues = reader.readBoolean();
		length = reader.readInt();
		if (hasValues)
		{
			int l = length;
			// Only the first 10000 elements of a non-object array are visited or skipped, matching
			// the cap in remainingLength.
			if (l > 10000 && kind != HeapObjectType.OBJECT_ARRAY) l = 10000;
			// Object arrays report each id to the visitor; other kinds pass the span of l elements
			// to writeSpan.
			if (visitor != null && kind == HeapObjectType.OBJECT_ARRAY)
			{
				visitor.visitIndexed(this, l);
				for (int i = 0; i < l; i++)
				{
					visitor.visitSized(this, reader.readId(), false, -1);
				}
			}
			else if (visitor != null)
			{
				visitor.visitIndexed(this, 0);
				visitor.writeSpan(this, reader, l);
			}
			else
			{
				reader.skipBytes(l * getElementSize());
			}
		}
		else
		{
			if (visitor != null) visitor.visitIndexed(this, 0);
		}
	}
}
