package com.zendeno.core.data2.records;

import com.zendeno.core.data.ClassDump;
import com.zendeno.core.data.FieldDump;
import com.zendeno.core.data.FieldInfo;
import com.zendeno.core.data.LongRecord;
import com.zendeno.core.data2.AbstractHeapReader;
import com.zendeno.core.comm.DataReader;

import java.io.IOException;

/**
 *  Reads a class dump record from the heap storage. Field values are only loaded
 *  when the record has values or the field is of an object type.
 */
public class StaticReaderBase extends ClassDump {
	public StaticReaderBase() {
		super(null, null);
	}

	public void read(AbstractHeapReader reader, ReferenceVisitor vis, boolean useMappedFile) throws IOException {
		storage = reader.getStorage();
		map = reader.mapId(storage.readId());
		firstId = storage.readId();
		secondId = storage.readId();
		headerA = storage.readInt();
		headerB = storage.readInt();

		// Remember where the body starts and mark its values as not read.
		position = storage.position();
		loaded = false;
		if(vis == null) {
			skipEntries();
		} else {
			visitReferences(vis);
		}
	}

	/**
	 * Must consume exactly the bytes readFrom and buildValues read, so storage ends at the next
	 * record: class id, depth, field ids, method entries, value flag, values.
	 */
	private void skipEntries() throws IOException {
		storage.skipBytes(storage.idSize());
		int subTraceSize = storage.readInt();
		if(subTraceSize > 0)
			getClassDump().setDepth(subTraceSize);

		int fieldCount = storage.readInt();
		storage.skipBytes(fieldCount * storage.idSize());

		while(storage.readBoolean()) {
			// Each method entry is one id plus a 4-byte int.
			storage.skipBytes(storage.idSize() + 4);
		}
		hasValues = storage.readBoolean();
		applyValues();
	}

	protected void readFrom(DataReader input) throws IOException {
		values.clear();
		methods.clear();

		fields.clear();

		classRef.readFrom(input);
        
        // read subTraceDepth
        int subTraceDepth = storage.readInt();
        if (subTraceDepth > 0)
            getClassDump().setDepth(subTraceDepth);

        int fieldCount = storage.readInt();
		for (int i = 0; i < fieldCount; i++) {
			FieldDump fd = new FieldDump();
			fd.readFrom(input);
			fields.add(fd);
		}

        // The method list has no count; each entry follows a true flag and a false flag ends the
        // list.
        while (storage.readBoolean()) {
			LongRecord m = new LongRecord();
			m.readFrom(input);
			methods.add(m);
		}
        
        hasValues = storage.readBoolean();
		buildValues();
	}

	protected void buildValues() throws IOException {
		for (int i = 0; i < getClassDump().getFieldInfos().size(); i++) {
			FieldInfo fi = (FieldInfo) getClassDump().getFieldInfos().get(i);
			// A null keeps values index-aligned with the field infos. E.g. fields (int, Object,
			// long) without values give [null, ref, null], and only the reference is read.
			if(!hasValues && !fi.isObjectType()) {
				values.add(null);
			} else
 				values.add(fi.readValue(storage));
		}
	}

	protected void applyValues() throws IOException {
		for (int i = 0; i < getClassDump().getFieldInfos().size(); i++) {
			FieldInfo fi = (FieldInfo) getClassDump().getFieldInfos().get(i);
			// Same rule as buildValues: without values only object-typed fields occupy bytes.
			if(!hasValues && !fi.isObjectType()) {
				continue;
			}
			fi.skipValue(storage);
		}
	}

}
