/*
 * Reads an array record from heap storage. dumpTo consumes the record header, then
 * readLongListData walks the element list, handing each id of an object array to the visitor and
 * skipping primitive data. readBody parses the same body layout from a given input and loads the
 * elements.
 */
package com.zendeno.core.data2.records;

import com.zendeno.core.data.ArrayContent;
import com.zendeno.core.data.TypeTag;
import com.zendeno.core.data2.AbstractHeapReader;
import com.zendeno.core.comm.DataReader;

import java.io.IOException;

/**
 * Reads an array record from the heap storage.
 */
public class LongReaderBase extends ArrayContent {
	public LongReaderBase() {
		super(null, null);
	}

	public void dumpTo(AbstractHeapReader heapReader, ItemVisitor visitor, boolean useMappedFile) throws IOException {
		reader = heapReader.getStorage();
		// Only the first id is translated through the heap reader; the objectId and sequence that
		// follow are kept as read.
		id = heapReader.mapId(reader.readId());

		objectId = reader.readId();
		sequence = reader.readId();
		shallowSize = reader.readInt();
		retainedSize = reader.readInt();
		readLongListData(visitor, useMappedFile);
	}

	protected void readBody(DataReader input) throws IOException {
		TypeTag valueType = this.getKind();
		boolean hasValues = true;
		// Only primitive arrays carry a flag telling whether their values are stored; object
		// arrays always have values.
		if (valueType != TypeTag.OBJECT_ARRAY)
			hasValues = input.readBoolean();
		int entryCount = input.readInt();

		if (hasValues) {
			readElements(input, references, valueType, entryCount);
		};
	}

	protected void readLongListData(ItemVisitor visitor, boolean useMappedFile) throws IOException {
		refsLoaded = false;
		// Storage position where the array body begins.
		key = reader.getPosition();
        
        TypeTag valueType = this.getKind();
		boolean hasValues = true;
        if (valueType != TypeTag.OBJECT_ARRAY)
            hasValues = reader.readBoolean();
		int entryCount = reader.readInt();
		if (hasValues) {
			// at most 10000 elements of a primitive array are stored
			if (entryCount > 10000 && valueType != TypeTag.OBJECT_ARRAY)
				entryCount = 10000;

			if (visitor != null && valueType == TypeTag.OBJECT_ARRAY) {
				for(int i = 0; i < entryCount; i++) {
					long id = reader.readId();
					visitor.visitItem(this, id, false);
				}
			} else {
				// This branch also runs for an object array when no visitor is given, skipping its
				// ids without reading them.
				reader.skipBytes(entryCount * elementSize());
			}
		}
	}

}
