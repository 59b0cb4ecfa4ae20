package com.zendeno.core.e.instance;

import com.zendeno.core.data.ClassLookup;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.HeapEntry;
import com.zendeno.core.engine.ObjectVisitor;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.FieldInfo;
import com.zendeno.core.heap2.InstanceDump;
import com.zendeno.core.storage.buffer.AbstractBuffer;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Instance whose field values come from a heap dump buffer as a sequence of records, each a
 * one-byte size and a two-byte field index followed by the value, ending at a size of zero or
 * less.
 */
public class InstanceSnapshot extends InstanceDump
{
	/**
	 * Construct a new empty instance.
	 */
	public InstanceSnapshot()
	{
		super(null);
	}
	
	/**
	 * Create an instance whose field values are read from a buffer.
	 * @param table the class lookup passed to the super class
	 * @param item the heap entry providing the id and the class description
	 * @param buffer the buffer to read from
	 * @throws IOException when reading from the buffer fails
	 */
	public InstanceSnapshot(ClassLookup table, HeapEntry item, AbstractBuffer buffer) throws IOException
	{
		super(table);
		id = item.getId();
		classDesc = item.getClassDesc();
		if (classDesc != null) classId = classDesc.getClassId();
		marked = true;
		loaded = true;

		// Reading happens only after id, class and flags are set, because readContent resolves the
		// field list through getClassDesc().
		readContent(buffer, buffer.getContext().getFormatVersion());
	}

	@Override
	protected void visitFields(ObjectVisitor visitor, AbstractBuffer buffer) throws IOException
	{
		// Visiting resets the loaded flag and remembers where the field data starts in the buffer.
		loaded = false;
		dataOffset = buffer.getPosition();

		ClassRecord classHeader = getClassDesc();
		ArrayList<FieldInfo> allFields = classHeader.getAllFields();

		// The header is visited before any field, so a visitor sees the object before its
		// references.
		if (visitor != null) visitor.writeCount(this, -2);

		// load fields
		byte size = buffer.readByte();
		while (size > 0)
		{
			short fieldIndex = buffer.readShort();
			try
			{
				FieldInfo f = allFields.get(fieldIndex);
				// From version 20 on, a record whose size differs from the field's size is skipped
				// by its stated size, so the following records stay aligned.
				if (buffer.getContext().getFormatVersion() >= 20 && f.sizeInBytes(buffer.getIdSize()) != size)
				{
					if (AbstractHeapAnalysis.DEBUG_HEAP_DUMP)
					{
						System.err.println("error reading item 3: class: " + classHeader.getClassName() + ", index: " + fieldIndex + ", count: " + allFields.size() + ", size: " + size + ", position: " + buffer.getPosition());
						System.err.println(f);
					}
					buffer.skipBytes(size);
				}
				else
				{
					if (visitor == null)
						f.skipValue(buffer);
					else if (f.isObjectType())
					{
						long id = buffer.readId();
						// Only fields that the class maps to a target offset are reported as
						// references; for an unmapped field the id is still read so the buffer
						// advances.
						int targetOffset = classHeader.indexOfField(fieldIndex);
						if (targetOffset != -1)
						{
							visitor.writeValue(this, id,
								f.isReferentField() && buffer.getContext().isWeakReferenceType(classHeader.getReferenceType()), targetOffset);
						}
					}
					else
					{
						visitor.writeDetails(this, buffer, f, fieldIndex);
					}
				}
			}
			catch (IndexOutOfBoundsException ex)
			{
				// From version 20 on, an unknown field index is skipped by its record size; older
				// formats have no reliable size and the exception is rethrown.
				if (buffer.getContext().getFormatVersion() >= 20)
				{
					if (AbstractHeapAnalysis.DEBUG_HEAP_DUMP) 
						System.err.println("error reading item: class: " + classHeader.getClassName() + ", index: " + fieldIndex + ", count: " + allFields.size() + ", size: " + size + ", position: " + buffer.getPosition());
					buffer.skipBytes(size);
				}
				else
					throw ex;
			}
			catch (RuntimeException ex)
			{
				// Any other runtime failure is logged with the class and field index, then
				// rethrown.
				System.err.println("class: " + classHeader.getClassName() + " index: " + fieldIndex);
				throw ex;
			}

			size = buffer.readByte();
		}
	}

	/**
	 * Read the field values of this instance from a buffer.
	 * @param buffer the buffer to read from
	 * @param version the version of the buffer's context
	 * @throws IOException when reading from the buffer fails
	 */
	@Override
	protected void readContent(AbstractBuffer buffer, int version) throws IOException
	{
		ArrayList<FieldInfo> allFields = getClassDesc().getAllFields();
		byte size = buffer.readByte();
		while (size > 0)
		{
			short fieldIndex = buffer.readShort();
			try
			{
				FieldInfo f = allFields.get(fieldIndex);
				if (buffer.getContext().getFormatVersion() >= 20 && f.sizeInBytes(buffer.getIdSize()) != size)
				{
					if (AbstractHeapAnalysis.DEBUG_HEAP_DUMP)
					{
						System.err.println("error reading item 4: class: " + getClassDesc().getClassName() + ", index: " + fieldIndex + ", count: " + allFields.size() + ", size: " + size + ", position: " + buffer.getPosition());
						System.err.println(f);
					}
					buffer.skipBytes(size);
				}
				else
				{
					// Pads values with zeros so that index fieldIndex exists; for example, with 2
					// values and index 5, four zeros are added before the set.
					for (int n = values.size(); n < fieldIndex + 1; n++)
						values.add(0L);
					
					values.set(fieldIndex, f.readValue(buffer));
				}
			}
			catch (IndexOutOfBoundsException ex)
			{
				if (buffer.getContext().getFormatVersion() >= 20)
				{
					if (AbstractHeapAnalysis.DEBUG_HEAP_DUMP)
					{
						System.err.println("error reading item 2: class: " + getClassDesc().getClassName() + ", index: " + fieldIndex + ", count: " + allFields.size());
					}
					buffer.skipBytes(size);
				}
				else
					throw ex;
			}
			// The loop ends on a size byte of zero or less.
			size = buffer.readByte();
		}

		// fill up the values with zeros up to the number of fields of the class
		for (int n = values.size(); n < getClassDesc().getAllFields().size(); n++) values.add(0L);
	}
}
