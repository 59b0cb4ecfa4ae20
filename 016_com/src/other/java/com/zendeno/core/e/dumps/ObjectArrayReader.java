/*
 * Overrides array reading for items whose kind is OBJECT_ARRAY and defers to HeapItemReader for
 * every other kind. Each element is an id preceded by a marker: from version 31 an int that ends
 * the list when not positive, before that a boolean that ends it when false. readObjectArray saves
 * where the elements start and counts them, copyElements later seeks back there to copy them out,
 * and loadData collects the ids into values.
 */
package com.zendeno.core.e.dumps;

import com.zendeno.agent.io.ElementWriter;
import com.zendeno.core.dump.HeapItemKind;
import com.zendeno.core.io.cache.DumpCache;
import com.zendeno.core.io.heap.HeapItemReader;
import com.zendeno.core.io.DumpWriter;
import com.zendeno.core.io.Serializer;

import java.io.IOException;

public class ObjectArrayReader extends HeapItemReader
{
	/**
	 * The int read before the elements from version 31 on, or -1 in older formats; getLength
	 * returns it for object arrays.
	 */
	private int arrayLength;

	@Override
	protected void loadData(DumpCache cache, int refFormatSize) throws IOException
	{
		if (getKind() == HeapItemKind.OBJECT_ARRAY)
		{
			// newer formats prefix each element with an int instead of a boolean marker
			boolean sparse = stream.getReader().getVersion() >= 31;
			while (sparse && stream.readInt() > 0 || !sparse && stream.readBoolean())
			{
				// In the old format collection stops at 10000 ids, leaving any later entries
				// unread.
				if (!sparse && values.size() >= 10000)
					break;
				values.add(stream.readLongId());
			}

			elementCount = values.size();
		}
		else
			super.loadData(cache, refFormatSize);
	}

	@Override
	public long copyElements(ElementWriter outputStream, int length, long after) throws IOException
	{
		if (getKind() == HeapItemKind.OBJECT_ARRAY)
		{
			// Returns to the start of the elements saved by readObjectArray.
			stream.seek(position);
			if (stream.getReader().getVersion() >= 31)
				for (int index = stream.readInt(); index > 0; index = stream.readInt())
				{
					// The sparse format keeps each positive marker, so it is written back in front
					// of its id.
					outputStream.writeInt(index);
					outputStream.writeLongId(stream.readLongId());
				}
			else
				while (stream.readBoolean())
					outputStream.writeLongId(stream.readLongId());

			// Object arrays always report -1 here, whatever length and after are.
			return -1L;
		}
		else
			return super.copyElements(outputStream, length, after);
	}

	@Override
	protected void readObjectArray(DumpWriter outputWriter, Serializer serializer, boolean fast) throws IOException
	{
		if (getKind() == HeapItemKind.OBJECT_ARRAY)
		{
			boolean sparse = stream.getReader().getVersion() >= 31;
			if (sparse)
				arrayLength = stream.readInt();
			else
				arrayLength = -1;

			loaded = false;
			position = stream.getPosition();

			elementCount = 0;
			// With a serializer each id goes out as a block; with fast set, ids are skipped but
			// every element is still counted.
			if (serializer != null || fast)
			{
				if (serializer != null)
					serializer.writeHeader(this, -1);
				while (sparse && stream.readInt() > 0 || !sparse && stream.readBoolean())
				{
					++elementCount;
					if (serializer != null)
						serializer.writeBlock(this, stream.readLongId(), false, -1);
					else
						stream.skipBytes(stream.getIdSize());
				}
			}
			else
			{
				// only a bounded number of elements is counted when nothing consumes them
				while ((sparse && stream.readInt() > 0 || !sparse && stream.readBoolean()) && elementCount < 1000)
				{
					++elementCount;
					stream.skipBytes(stream.getIdSize());
				}
			}
		}
		else
		{
			// For other kinds, outputs before version 41 carry an int length first, which is kept
			// as declaredSize only when positive.
			if (outputWriter.getVersion() < 41)
			{
				int length = stream.readInt();
				if (length > 0)
				{
					declaredSize = length;
				}
			}

			super.readObjectArray(outputWriter, serializer, fast);
		}
	}

	@Override
	public int getLength()
	{
		if (kind == HeapItemKind.OBJECT_ARRAY)
			return arrayLength;
		else
			return super.getLength();
	}
}
