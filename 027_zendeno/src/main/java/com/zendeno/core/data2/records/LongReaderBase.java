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

	public void read(AbstractHeapReader reader, ReferenceVisitor visitor, boolean useMappedFile) throws IOException {
		storage = reader.getStorage();
		// Header reads must stay in this order: mapped id, two ids, two ints.
		map = reader.mapId(storage.readId());

		firstId = storage.readId();
		secondId = storage.readId();
		headerA = storage.readInt();
		headerB = storage.readInt();
		readValues(visitor, useMappedFile);
	}

	protected void readFrom(DataReader input) throws IOException {
		TypeTag valueType = this.getType();
		hasValues = true;
		// Object arrays always carry their elements; other arrays begin with a flag saying whether
		// values were stored.
		if (valueType != TypeTag.OBJECT_ARRAY)
			hasValues = input.readBoolean();
		int entryCount = input.readInt();

		if (hasValues) {
			readElements(input, values, valueType, entryCount);
		};
	}

	protected void readValues(ReferenceVisitor visitor, boolean useMappedFile) throws IOException {
		loaded = false;
		// Remember where the array body starts, values not yet read.
		position = storage.position();
        
        TypeTag valueType = this.getType();
		hasValues = true;
        if (valueType != TypeTag.OBJECT_ARRAY)
            hasValues = storage.readBoolean();
		int entryCount = storage.readInt();
		if (hasValues) {
			// at most 10000 elements of a primitive array are stored
			if (entryCount > 10000 && valueType != TypeTag.OBJECT_ARRAY)
				entryCount = 10000;

			// Object ids are read one at a time so the visitor sees each element; otherwise the
			// body is skipped as entryCount * elementSize bytes.
			if (visitor != null && valueType == TypeTag.OBJECT_ARRAY) {
				for(int i = 0; i < entryCount; i++) {
					long id = storage.readId();
					visitor.visit(this, id, false);
				}
			} else {
				storage.skipBytes(entryCount * elementSize());
			}
		}
	}

}
