/*
 * Reads instance field data written as a sparse list. Each entry is a size byte, a short index
 * into the class's full field list, then the value; a size of zero or less ends the list.
 * readInstances streams the entries to a visitor or skips them, and loadValues stores them in
 * values by field index, padding gaps with 0L. From level 20, a size that does not match the
 * field's expected size, or an index out of range, is skipped using the size byte instead of
 * failing.
 */
package com.zendeno.core.heap.jvmti;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.RecordVisitor;
import com.zendeno.core.calltree.CallTreeTableModel;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.FieldDescriptor;
import com.zendeno.core.heap.io.DataReader;

import java.io.IOException;
import java.util.ArrayList;

public class InstanceDumpReader extends CallTreeTableModel
{
	public InstanceDumpReader()
	{
		super(null, null);
	}

	@Override
	protected void readInstances(RecordVisitor visitor) throws IOException
	{
		truncated = false;
		dataOffset = reader.getPosition();
		ClassData classData = getClassData();
		ArrayList<FieldDescriptor> fields = classData.getAllFields();
		if (visitor != null) visitor.visitIndexed(this, -2);
		byte size = reader.readByte();
		while (size > 0)
		{
			short index = reader.readShort();
			try
			{
				FieldDescriptor field = fields.get(index);
				// The size byte lets a bad entry be stepped over. For example, if getValueSize
				// reports 8 for a field announced with size 4, those 4 bytes are skipped and the
				// next entry stays aligned.
				if (reader.getHeap().getMinHeapSize() >= 20 && field.getValueSize(reader.getIdSize()) != size)
				{
					if (HeapAnalysis.verbose)
					{
						System.err.println("error reading item 3: class: " + classData.getClassName() + ", index: " + index + ", count: " + fields.size()
								+ ", size: " + size + ", position: " + reader.getPosition());
						System.err.println(field);
					}
					reader.skipBytes(size);
				}
				else if (visitor == null)
				{
					field.skipValue(reader);
				}
				else
				{
					if (field.isObjectType())
					{
						long id = reader.readId();
						// The id is always read, but it is reported only when getFieldIndex maps
						// the field to something other than -1. The referent flag is set only for
						// a referent field whose class reference kind the heap tracks.
						int referentFieldIndex = classData.getFieldIndex(index);
						if (referentFieldIndex != -1)
							visitor.visitSized(this, id, field.isReferent() && reader.getHeap().hasReference(classData.getRefKind()), referentFieldIndex);
					}
					else
					{
						visitor.writeDefault(this, reader, field, index);
					}
				}
			}
			catch (IndexOutOfBoundsException e)
			{
				// Below level 20 a bad index is fatal and is rethrown.
				if (reader.getHeap().getMinHeapSize() >= 20)
				{
					if (HeapAnalysis.verbose)
					{
						System.err.println("error reading item: class: " + classData.getClassName() + ", index: " + index + ", count: " + fields.size() + ", size: " + size + ", position: " + reader.getPosition());
					}
					reader.skipBytes(size);
				}
				else
				{
					throw e;
				}
			}
			catch (RuntimeException e)
			{
				// Any other runtime error is logged with the class and index, then rethrown.
				System.err.println("class: " + classData.getClassName() + " index: " + index);
				throw e;
			}
			size = reader.readByte();
		}
	}

	@Override
	protected void loadValues(DataReader reader, int version) throws IOException
	{
		ArrayList<FieldDescriptor> fields = getClassData().getAllFields();
		byte size = this.reader.readByte();
		while (size > 0)
		{
			short index = this.reader.readShort();
			try
			{
				FieldDescriptor field = fields.get(index);
				if (this.reader.getHeap().getMinHeapSize() >= 20 && field.getValueSize(this.reader.getIdSize()) != size)
				{
					if (HeapAnalysis.verbose)
					{
						System.err.println("error reading item 4: class: " + getClassData().getClassName() + ", index: " + index + ", count: " + fields.size() + ", size: " + size + ", position: " + this.reader.getPosition());
						System.err.println(field);
					}
					this.reader.skipBytes(size);
				}
				else
				{
					// values grows with 0L up to the index so that set works on sparse indexes.
					// For example, entries for fields 0 and 3 give [v0, 0L, 0L, v3].
					for (int i = values.size(); i < index + 1; i++)
						values.add(0L);
					values.set(index, field.readValue(reader));
				}
			}
			catch (IndexOutOfBoundsException e)
			{
				if (this.reader.getHeap().getMinHeapSize() >= 20)
				{
					if (HeapAnalysis.verbose)
						System.err.println("error reading item 2: class: " + getClassData().getClassName() + ", index: " + index + ", count: " + fields.size());
					this.reader.skipBytes(size);
				}
				else
				{
					throw e;
				}
			}
			size = this.reader.readByte();
		}
		// pad values at end
		for (int i = values.size(); i < getClassData().getAllFields().size(); i++)
			values.add(0L);
	}
}
