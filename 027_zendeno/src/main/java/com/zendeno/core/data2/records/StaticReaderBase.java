package com.zendeno.core.data2.records;

import com.zendeno.core.data.ClassDump;
import com.zendeno.core.data.ValueHolder;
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

	public void dumpTo(AbstractHeapReader heapReader, ItemVisitor vis, boolean useMappedFile) throws IOException {
		reader = heapReader.getStorage();
		id = heapReader.mapId(reader.readId());
		objectId = reader.readId();
		sequence = reader.readId();
		shallowSize = reader.readInt();
		retainedSize = reader.readInt();

		// Remember where the body starts and mark its values as not read.
		key = reader.getPosition();
		refsLoaded = false;
		if(vis == null) {
			skipEntries();
		} else {
			visitReferences(vis);
		}
	}

	/**
	 * Must consume exactly the bytes readBody and readStaticFields read, so storage ends at the next
	 * record: class id, depth, field ids, method entries, value flag, values.
	 */
	private void skipEntries() throws IOException {
		reader.skipBytes(reader.getWordSize());
		int subTraceSize = reader.readInt();
		if(subTraceSize > 0)
			resolveClassDesc().setDepth(subTraceSize);

		int fieldCount = reader.readInt();
		reader.skipBytes(fieldCount * reader.getWordSize());

		while(reader.readBoolean()) {
			// Each method entry is one id plus a 4-byte int.
			reader.skipBytes(reader.getWordSize() + 4);
		}
		selected = reader.readBoolean();
		skipStaticFields();
	}

	protected void readBody(DataReader input) throws IOException {
		references.clear();
		methods.clear();

		fields.clear();

		classRef.readFrom(input);
        
        // read subTraceDepth
        int subTraceDepth = reader.readInt();
        if (subTraceDepth > 0)
            resolveClassDesc().setDepth(subTraceDepth);

        int fieldCount = reader.readInt();
		for (int i = 0; i < fieldCount; i++) {
			ValueHolder fd = new ValueHolder();
			fd.readFrom(input);
			fields.add(fd);
		}

        // The method list has no count; each entry follows a true flag and a false flag ends the
        // list.
        while (reader.readBoolean()) {
			LongRecord m = new LongRecord();
			m.readFrom(input);
			methods.add(m);
		}
        
        selected = reader.readBoolean();
		readStaticFields();
	}

	protected void readStaticFields() throws IOException {
		for (int i = 0; i < resolveClassDesc().getStaticFields().size(); i++) {
			FieldInfo fi = (FieldInfo) resolveClassDesc().getStaticFields().get(i);
			// A null keeps values index-aligned with the field infos. E.g. fields (int, Object,
			// long) without values give [null, ref, null], and only the reference is read.
			if(!selected && !fi.isObjectType()) {
				references.add(null);
			} else
 				references.add(fi.readValue(reader));
		}
	}

	protected void skipStaticFields() throws IOException {
		for (int i = 0; i < resolveClassDesc().getStaticFields().size(); i++) {
			FieldInfo fi = (FieldInfo) resolveClassDesc().getStaticFields().get(i);
			// Same rule as readStaticFields: without values only object-typed fields occupy bytes.
			if(!selected && !fi.isObjectType()) {
				continue;
			}
			fi.skipValue(reader);
		}
	}

}
