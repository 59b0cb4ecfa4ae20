/*
 * Parses a class record from an agent dump. read takes the header fields, whose presence depends
 * on getMinHeapSize and the filter settings, and records where the body starts. It then either
 * skips the body or passes it to readInstances with the visitor. loadValues parses the same body
 * into placeholders, constants and static field values. Subclasses override readFieldValues and
 * skipFieldValues to change how the static-value block is laid out.
 */
package com.zendeno.core.heap.legacy;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.RecordReader;
import com.zendeno.core.analysis.RecordVisitor;
import com.zendeno.core.calltree.ClassRecord;
import com.zendeno.core.calltree.ConstantEntry;
import com.zendeno.core.calltree.FieldDescriptor;
import com.zendeno.core.calltree.PlaceholderNode;
import com.zendeno.core.heap.io.DataReader;

import java.io.IOException;

public class ObjectFieldsReader extends ClassRecord
{
	public ObjectFieldsReader()
	{
		super(null);
	}

	@Override
	public void read(HeapAnalysis vm, HeapAnalysis.ReadMode mode, RecordVisitor visitor, boolean withHeader, RecordReader.Header header) throws IOException
	{
		reader = vm.getLoader();
		instance = vm.readName(reader.readU4());
		address = reader.readId();
		if (vm.getMinHeapSize() >= 41)
		{
			// From level 41 the index and serial are written only when the matching filter is off,
			// so both checks are needed to stay aligned with the stream.
			if (vm.isNoInstanceFilter()) index = vm.getIndexOf(reader.readU4());
			dataSize = reader.readInt();
			if (vm.isNoClassFilter()) serial = reader.readInt();
		}
		else
		{
			index = vm.getIndexOf(reader.readU4());
			dataSize = reader.readInt();
			serial = reader.readInt();
		}
		// dataOffset marks the first byte after the header just read.
		dataOffset = reader.getPosition();
		truncated = false;
		if (visitor == null)
		{
			skipInstanceData();
		}
		else
		{
			readInstances(visitor);
		}
	}

	private void skipInstanceData() throws IOException
	{
		// Walks the body without keeping anything: one id, a size-hint int, a counted list of ids,
		// a list of 4-byte-plus-id entries each preceded by a true byte, the hasValues flag, then
		// the static values.
		reader.skipBytes(reader.getIdSize());
		int stackTrace = reader.readInt();
		// A positive count becomes the class data's size hint; zero or a negative count is
		// ignored.
		if (stackTrace > 0) getClassData().setSizeHint(stackTrace);
		int count = reader.readInt();
		reader.skipBytes(count * reader.getIdSize());
		while (reader.readBoolean()) reader.skipBytes(4 + reader.getIdSize());
		hasValues = reader.readBoolean();
		skipFieldValues();
	}

	@Override
	protected void loadValues(DataReader reader, int version) throws IOException
	{
		// The lists are cleared first so that loading again does not append duplicates.
		values.clear();
		constants.clear();
		placeholders.clear();
		classHeader.read(reader);
		int stackTrace = this.reader.readInt();
		if (stackTrace > 0) getClassData().setSizeHint(stackTrace);
		int count = this.reader.readInt();
		for (int i = 0; i < count; i++)
		{
			PlaceholderNode entry = new PlaceholderNode();
			entry.read(reader);
			placeholders.add(entry);
		}
		while (this.reader.readBoolean())
		{
			ConstantEntry entry = new ConstantEntry();
			entry.read(reader);
			constants.add(entry);
		}
		hasValues = this.reader.readBoolean();
		readFieldValues();
	}

	protected void readFieldValues() throws IOException
	{
		for (int i = 0; i < getClassData().getStaticFields().size(); i++)
		{
			FieldDescriptor field = (FieldDescriptor) getClassData().getStaticFields().get(i);

			// Object fields are always present in the stream; primitive ones only when hasValues
			// is set. A primitive read while instances are hidden is still consumed but stored as
			// null, so values keeps exactly one slot per static field.
			if (hasValues || field.isObjectType())
			{
				Object value = field.readValue(reader);
				if (!field.isObjectType() && !reader.getHeap().isShowInstances())
				{
					values.add(null);
				}
				else
				{
					values.add(value);
				}
			}
			else
			{
				values.add(null);
			}
		}
	}

	protected void skipFieldValues() throws IOException
	{
		for (int i = 0; i < getClassData().getStaticFields().size(); i++)
		{
			FieldDescriptor entry = (FieldDescriptor) getClassData().getStaticFields().get(i);
			// Uses the same presence rule as readFieldValues, so the skip consumes exactly the
			// bytes a read would.
			if (hasValues || entry.isObjectType())
			{
				entry.skipValue(reader);
			}
		}
	}
}
