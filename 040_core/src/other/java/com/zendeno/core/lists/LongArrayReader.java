/*
 * Reads instance records stored as an int count, that many ids, a marked flag, and, when marked,
 * the value of every non-reference field. readBody skips or visits the ids, and loadData rebuilds
 * data with exactly one entry per field of getAllFields.
 */
package com.zendeno.core.lists;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.analysis.DumpVisitor;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.heap.ClassInfo;
import com.zendeno.core.heap.FieldInfo;
import com.zendeno.core.heap.InstanceDump;

import java.io.IOException;
import java.util.ArrayList;

public class LongArrayReader extends InstanceDump
{

	public LongArrayReader(ClassLookup<ClassInfo> lookup)
	{
		super(lookup, null);
	}

	public LongArrayReader()
	{
		this(null);
	}

	@Override
	protected void readBody(DumpVisitor visitor) throws IOException
	{
		dataLoaded = false;
		dataOffset = reader.getPosition();
		int count = reader.readInt();

		if (visitor == null)
		{
			// Without a visitor, the ids are skipped as a block of count times the id size.
			reader.skipBytes(count * reader.getIdSize());
		} else
		{
			visitor.visitStart(this, count);
			ArrayList<FieldInfo> cd = getClassDesc().getAllFields();

			int isStatic = 0;

			for (FieldInfo f : cd)
			{
				// Ids are paired with reference fields in declaration order until count runs out,
				// and each carries its field's strength. isStatic counts the ids consumed.
				if (f.isReference() && (isStatic < count))
				{
					isStatic++;
					visitor.visitReference(this, reader.readId(), f.isStrong(), -1);
				}
			}

			// ids left over after the reference fields have no field name
			for (int i = 0; i < count - isStatic; i++)
			{
				// For example, count 5 with three reference fields gives three visits with field
				// strength, then two as not strong.
				visitor.visitReference(this, reader.readId(), false, -1);
			}

		}

		// The marked flag is read in both branches, so the reader always reaches the primitive
		// values after the ids.
		marked = reader.readBoolean();

		if (marked)
		{
			ArrayList<FieldInfo> ffields = getClassDesc().getAllFields();
			for (int i = 0; i < ffields.size(); i++)
			{
				FieldInfo ffield = ffields.get(i);
				if (!ffield.isReference())
				{
					ffield.skipValue(reader);
				}
			}
		}

	}

	@Override
	protected void loadData(CommandReader input) throws IOException
	{
		int count = input.readInt();
		// The ids are read first, in the same order readBody consumed them.
		Long[] boxes = new Long[count];
		for (int i = 0; i < count; i++)
		{
			boxes[i] = Long.valueOf(input.readId());
		}
		marked = input.readBoolean();
		int idIdx = 0;
		for (FieldInfo ffield : getClassDesc().getAllFields())
		{
			if (ffield.isReference())
			{
				// Each reference field takes the next id, which assumes count is at least the
				// number of reference fields.
				data.add(boxes[idIdx++]);
			} else
			{
				if (marked)
				{
					data.add(ffield.readValue(input));
				} else
				{
					// Unmarked records carry no primitive values, so those slots hold null.
					data.add(null);
				}
			}

		}
	}
}
