/*
 * Reads instance records stored as a sparse list of entries, each a size byte, a field index short
 * and a value, and ended by a size byte of zero or less. readBody walks the entries once. It hands
 * reference values to the visitor, skips the others, and records dataOffset. loadData reads the
 * values into data at their field index. From stored version 20, an entry whose size disagrees
 * with its field, or whose index is past the field list, is skipped. Older versions rethrow
 * instead.
 */
package com.zendeno.core.indexed;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.DumpVisitor;
import com.zendeno.core.heap.FieldInfo;
import com.zendeno.core.heap.InstanceDump;

import java.io.IOException;
import java.util.ArrayList;

public class IndexedItemReader extends InstanceDump
{

	public IndexedItemReader()
	{
		super(null,null);
	}

	@Override
	protected void readBody(DumpVisitor visitor) throws IOException
	{
		dataLoaded = false;
		// Remembers where the entry list starts, and clears dataLoaded so that the values are
		// known to be not yet read into data.
		dataOffset = reader.getPosition();
		ArrayList<FieldInfo> cd = getClassDesc().getAllFields();

		if (visitor != null)
		{
			visitor.visitStart(this, -2);
		}

		// The leading byte is both the value's size in bytes and the loop sentinel: zero or any
		// negative byte ends the list. For example, size 8 with index 3 addresses field 3 of
		// getAllFields.
		byte valueCount = reader.readByte();
		while (valueCount > 0)
		{
			int index = reader.readShort();
			try
			{
				FieldInfo f = cd.get(index);
				// From version 20, a size that differs from the field's size at the current id
				// size causes the value to be skipped by the stated byte count, so the stream
				// stays aligned on the next entry.
				if ((reader.getAnalysis().getStoredVersion() >= 20) && (f.getSize(reader.getIdSize()) != valueCount))
				{
					if (HeapAnalysis.debugHeapDump)
					{
						System.err.println("error reading item 3: class: " + getClassDesc().getName() + ", index: " + index
								+ ", count: " + cd.size() + ", size: " + valueCount + ", position: " + reader.getPosition());
						System.err.println(f);
					}
					reader.skipBytes(valueCount);
				} else
				{
					if (visitor != null && f.isReference())
					{
						visitor.visitReference(this, reader.readId(), f.isStrong(), index);
					} else
					{
						// Without a visitor, or for primitive fields, the value is skipped by the
						// field's own size rather than by valueCount.
						f.skipValue(reader);
					}
				}
			} catch (IndexOutOfBoundsException e)
			{
				// An index past the field list is fatal only before version 20; later versions
				// skip the value by its size byte and continue.
				if (reader.getAnalysis().getStoredVersion() < 20)
				{
					throw e;
				}

				if (HeapAnalysis.debugHeapDump)
				{
					System.err.println("error reading item: class: " + getClassDesc().getName() + ", index: " + index
							+ ", count: " + cd.size() + ", size: " + valueCount + ", position: " + reader.getPosition());
				}
				reader.skipBytes(valueCount);
			} catch (RuntimeException e)
			{
				// Any other runtime error reports the class and field index before propagating
				// unchanged.
				System.err.println("class: " + getClassDesc().getName() + " index: " + index);
				throw e;
			}
			valueCount = reader.readByte();
		}
	}

	@Override
	protected void loadData(CommandReader input) throws IOException
	{
		byte valueCount;
		ArrayList<FieldInfo> cd = getClassDesc().getAllFields();
		while ((valueCount = reader.readByte()) > 0)
		{
			int index = reader.readShort();
			try
			{
				FieldInfo ffield = cd.get(index);
				if ((reader.getAnalysis().getStoredVersion() >= 20) && (ffield.getSize(reader.getIdSize()) != valueCount))
				{
					if (HeapAnalysis.debugHeapDump)
					{
						System.err.println("error reading item 4: class: " + getClassDesc().getName() + ", index: " + index
								+ ", count: " + cd.size() + ", size: " + valueCount + ", position: " + reader.getPosition());
						System.err.println(ffield);
					}
					reader.skipBytes(valueCount);
				} else
				{
					// pad missing entries so the value can be stored at its field index
					for (int i = data.size(); i < (index + 1); i++)
					{
						data.add(0L);
					}
					// The size byte and index come from reader, but the value is read from input.
					// For example, with two entries in data and index 5, zeros are appended at
					// slots 2 to 5 and slot 5 is then overwritten.
					data.set(index, ffield.readValue(input));
				}
			} catch (IndexOutOfBoundsException e)
			{
				if (reader.getAnalysis().getStoredVersion() >= 20)
				{
					if (HeapAnalysis.debugHeapDump)
					{
						System.err.println("error reading item 2: class: " + getClassDesc().getName() + ", index: " + index
								+ ", count: " + cd.size());
					}
					reader.skipBytes(valueCount);
				} else
				{
					throw e;
				}
			}
		}
		// Trailing padding makes data as long as the field list, so fields with no entry read as
		// 0L.
		for (int i = data.size(); i < getClassDesc().getAllFields().size(); i++)
		{
			data.add(0L);
		}
	}

}
