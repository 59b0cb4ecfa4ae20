/*
 * Reads array records, with its own handling of object arrays. Their element ids are a flagged
 * list: from stored version 31 each id follows an int that must be positive, and before that a
 * boolean flag. walkElements reads the header, records dataOffset and counts or visits the ids.
 * loadData collects the ids into data, and readSlot copies the list to a writer. Other array types
 * go to ArrayData after an optional count override.
 */
package com.zendeno.core.indexed;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.analysis.DumpVisitor;
import com.zendeno.core.D.reader.ArrayData;
import com.zendeno.core.comm.CommandWriter;
import com.zendeno.core.heap.FieldType;

import java.io.IOException;

public class PagedValueReader extends ArrayData
{
	/**
	 * Count header read by walkElements for version 31 and later, or -1 for older object arrays;
	 * getSize returns it.
	 */
	private int recordCount;

	protected void loadData(CommandReader input) throws IOException
	{
		FieldType t = getType();
		boolean pagedIds = reader.getAnalysis().getStoredVersion() >= 31;
		if (t == FieldType.OBJECT_ARRAY)
		{
			// && binds tighter than ||, so only the flag form of the stored version is read. The
			// boolean form stops after 10000 ids; the int form has no cap.
			while (pagedIds && reader.readInt() > 0 || !pagedIds && reader.readBoolean() && data.size() < 10000)
			{
				long id = reader.readId();
				data.add(id);
			}
			elementCount = data.size();
		} else
		{
			super.loadData(input);
		}

	}

	public long readSlot(CommandWriter writer, int index, long timestamp) throws IOException
	{
		if (this.getType() == FieldType.OBJECT_ARRAY)
		{
			// For object arrays, index and timestamp are unused: the whole list is re-read from
			// dataOffset, each positive int is echoed before its id in the paged form, and -1 is
			// returned.
			reader.seek(dataOffset);
			boolean pagedIds = reader.getAnalysis().getStoredVersion() >= 31;
			if (pagedIds)
			{
				int subs = reader.readInt();
				while (subs > 0)
				{
					writer.writeInt(subs);
					writer.writeLong(reader.readId());
					subs = reader.readInt();
				}
			} else
			{
				while (reader.readBoolean())
				{
					writer.writeLong(reader.readId());
				}
			}
			return -1;
		}
		return super.readSlot(writer, index, timestamp);
	}


	protected void walkElements(DumpVisitor visitor, boolean useshallowsize) throws IOException
	{
		if (getType() == FieldType.OBJECT_ARRAY)
		{

			boolean pagedIds = reader.getAnalysis().getStoredVersion() >= 31;
			if (pagedIds)
			{
				// The header is consumed before dataOffset is recorded, so readSlot, which seeks
				// to dataOffset, starts directly at the first flag.
				recordCount = reader.readInt();
			} else
			{
				recordCount = -1;
			}

			dataLoaded = false;
			dataOffset = reader.getPosition();
			elementCount = 0;
			if (visitor != null || useshallowsize)
			{

				if (visitor != null)
				{
					visitor.visitStart(this, -1);
				}
				while (pagedIds && reader.readInt() > 0 || !pagedIds && reader.readBoolean())
				{
					elementCount++;
					if (visitor != null)
					{
						visitor.visitReference(this, reader.readId(), false, -1);
					} else
					{
						// With shallow size but no visitor, every element is still counted, and
						// its id is skipped by the id size.
						reader.skipBytes(reader.getIdSize());
					}
				}
			} else
			{
				while (pagedIds && reader.readInt() > 0 || !pagedIds && reader.readBoolean())
				{
					// Otherwise counting stops after 1000 elements, and the rest of the list is
					// not read.
					if (elementCount < 1000)
					{

						elementCount++;
						reader.skipBytes(reader.getIdSize());
					} else
					{
						break;
					}
				}
			}
		} else
		{
			// For other arrays, a positive leading int replaces instanceCount; zero or a negative
			// value leaves it as it was.
			int down = reader.readInt();
			if (down > 0)
			{
				instanceCount = down;
			}
			super.walkElements(visitor, useshallowsize);
		}
	}

	public int getSize()
	{
		// Object arrays report the stored header, so arrays from versions before 31 report -1.
		if (type == FieldType.OBJECT_ARRAY)
		{
			return recordCount;
		}
		return super.getSize();
	}

}
