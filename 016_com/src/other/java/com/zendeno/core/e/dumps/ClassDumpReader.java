/*
 * Reads a class item's field records from the dump stream and either stores their values or passes
 * them to a Serializer. Each record is a size byte, a short field index and then the value, and a
 * size byte of zero or less ends the list. The constructor takes the id and dump from a heap entry
 * and calls loadData at once, which puts each value into values at its field index.
 * visitReferences walks the same records, sending object-typed values as blocks and other values
 * as records. From format version 20 on, a record whose size disagrees with its field's value
 * size, or whose index is past the field list, is skipped by its size byte instead of failing.
 */
package com.zendeno.core.e.dumps;

import com.zendeno.core.connection.data.Heap;
import com.zendeno.core.dump.ClassDesc;
import com.zendeno.core.dump.ClassDumpBase;
import com.zendeno.core.dump.FieldInfo;
import com.zendeno.core.io.cache.DumpCache;
import com.zendeno.core.io.DumpWriter;
import com.zendeno.core.io.HeapEntry;
import com.zendeno.core.io.Serializer;

import java.io.IOException;
import java.util.ArrayList;

public class ClassDumpReader extends ClassDumpBase
{
	/**
	 * Passes a null heap to the base and reads nothing, unlike the other constructor.
	 */
	public ClassDumpReader()
	{
		super(null);
	}

	public ClassDumpReader(Heap heap, HeapEntry input, DumpCache cache) throws IOException
	{
		super(heap);

		objectId = input.getObjectId();
		dump = input.getDump();
		if (dump != null)
			classDesc2 = dump.getMethodRefs();
		setCache(cache);
		hasValues = true;
		loaded = true;

		// loadData runs last so the id, dump and cache are set first; the version it receives is
		// the cache reader's.
		loadData(cache, cache.getReader().getVersion());
	}

	@Override
	protected void visitReferences(Serializer output) throws IOException
	{
		// Saves where the records start so the item can be reread later.
		loaded = false;
		position = stream.getPosition();
		ClassDesc classDesc = getClassDesc();
		ArrayList<FieldInfo> fields = classDesc.getFieldList();
		if (output != null)
			output.writeHeader(this, -2);

		for (byte size = stream.readByte(); size > 0; size = stream.readByte())
		{
			short index = stream.readShort();
			try
			{
				FieldInfo info = fields.get(index);
				// The size byte is checked against the field only from version 20 on; before that
				// the field's own reader decides how many bytes to consume.
				if (stream.getReader().getVersion() >= 20 && info.getValueSize(stream.getIdSize()) != size)
				{
					if (DumpWriter.DEBUG)
					{
						System.err.println("error reading item 3: class: " + classDesc.getName() + ", index: " + index + ", count: " + fields.size() + ", size: " + size + ", position: " + stream.getPosition());
						System.err.println(info);
					}
					stream.skipBytes(size);
				}
				else if (output == null)
				{
					// With no serializer the records are only walked, so the stream ends up past
					// the last record.
					info.skipValue(stream);
				}
				else if (info.isObjectType())
				{
					long value = stream.readLongId();
					int countIndex = classDesc.resolveIndex(index);
					// A field with no resolved count index (-1) writes no block, although its id
					// has already been consumed.
					if (countIndex != -1)
						output.writeBlock(this, value, info.isReferent() && stream.getReader().shouldKeep(classDesc.getId()), countIndex);
				}
				else
					output.writeRecord(this, stream, info, index);
			}
			catch (IndexOutOfBoundsException e)
			{
				// Before version 20 a bad field index is fatal; later versions skip the record by
				// its size byte.
				if (stream.getReader().getVersion() < 20)
					throw e;
				if (DumpWriter.DEBUG)
					System.err.println("error reading item: class: " + classDesc.getName() + ", index: " + index + ", count: " + fields.size() + ", size: " + size + ", position: " + stream.getPosition());
				stream.skipBytes(size);
			}
			catch (RuntimeException e)
			{
				// Any other runtime error is logged with the class name and field index, then
				// rethrown.
				System.err.println("class: " + classDesc.getName() + " index: " + index);
				throw e;
			}
		}
	}

	@Override
	protected void loadData(DumpCache cache, int version) throws IOException
	{
		ArrayList<FieldInfo> fields = getClassDesc().getFieldList();
		byte size;
		while ((size = stream.readByte()) > 0)
		{
			short fieldIndex = stream.readShort();
			try
			{
				FieldInfo field = fields.get(fieldIndex);
				if (stream.getReader().getVersion() >= 20 && field.getValueSize(stream.getIdSize()) != size)
				{
					if (DumpWriter.DEBUG)
					{
						System.err.println("error reading item 4: class: " + getClassDesc().getName() + ", index: " + fieldIndex + ", count: " + fields.size() + ", size: " + size + ", position: " + stream.getPosition());
						System.err.println(field);
					}
					stream.skipBytes(size);
					continue;
				}
				// Pads values with 0L up to the field index, e.g. size 2 and index 4 adds entries
				// 2, 3 and 4 before entry 4 is set.
				for (int index = values.size(); index < fieldIndex + 1; index++)
					values.add(0L);

				values.set(fieldIndex, field.readValue(cache));
			}
			catch (IndexOutOfBoundsException e)
			{
				// Matches visitReferences: only version 20 and later tolerate an out-of-range
				// index.
				if (stream.getReader().getVersion() >= 20)
				{
					if (DumpWriter.DEBUG)
						System.err.println("error reading item 2: class: " + getClassDesc().getName() + ", index: " + fieldIndex + ", count: " + fields.size());
					stream.skipBytes(size);
					continue;
				}
				else
					throw e;
			}
		}
		// Pads values so there is at least one entry per declared field, even for fields with no
		// record.
		for (int index = values.size(); index < getClassDesc().getFieldList().size(); index++)
			values.add(0L);
	}
}
