/*
 * Parses class dump records: loadValues reads the record header, then with no sink builds the
 * class's field layout for indexing, or else reports the class's references to the sink. The
 * layout lives in the ClassDumpRecord from describeClass. updateToIndex fills it the first time a
 * class is seen, and readBody later relies on its static field list to decode static values. Every
 * path must leave the stream at the end of the record.
 */
package com.zendeno.core.heap.hprof.records;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.ObjectHeader;
import com.zendeno.core.analysis.ObjectSink;
import com.zendeno.core.heap.hprof.HprofSnapshot;
import com.zendeno.core.heap.hprof.MathUtil;
import com.zendeno.core.heap.tag.ValueKinds;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.ClassDump;
import com.zendeno.core.model.ClassReference;
import com.zendeno.core.model.ConstantReference;
import com.zendeno.core.model.HeapFieldDescriptor;
import com.zendeno.core.util.collections.lookup.ClassLookup;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads a class dump record together with the field layout of the class.
 */
public class InstanceDumpRecord extends ClassDump {
	public InstanceDumpRecord(ClassLookup cnm) {
		super(cnm);
	}

	public InstanceDumpRecord() {
		this(null);
	}

	@Override
    public void loadValues(HeapAnalysis ma, ObjectSink ps, boolean l, ObjectHeader oh) throws IOException {
		stream = ma.getObjectStore();
		// The raw id goes through mapAddress and is used both as the class id and as this record's
		// own id.
		classId = ma.mapAddress(stream.readId());
		id = classId;
        stream.skipBytes(4);
        describeClass().setSuperClassId(Long.valueOf(stream.readId()));
		classLoaderRef = new ClassReference();
		classLoaderRef.readFields(stream, ma.getVersion());
        // Skips four id-sized values, then the int after them, so dumpOffset points at the
        // constant pool count, where readBody starts reading.
        stream.skipBytes(stream.idSize()*4);
        stream.readInt();
		dumpOffset = stream.getPosition();
		// The reader is reused for every class dump: the body read for this record is not loaded yet.
		loaded = false;
		setDataMissing(false);
		if (ps == null) {
			updateToIndex((HprofSnapshot) ma);
		} else {
			visitReferences(ps);
		}
		shallowSize = 320;
	}

	/**
	 * Calls super.getClassInfo because getClassInfo is overridden to call this method. The cast
	 * fails if the class info is not a ClassDumpRecord.
	 */
	public ClassDumpRecord describeClass() {
		return (ClassDumpRecord) super.getClassInfo();
	}

	private void skipFieldValues(int refSize) throws IOException {
		int length = stream.readUnsignedShort();
		for (int i = 0; i < length; i++) {
			stream.skipBytes(refSize);
			int dataType = stream.readUnsignedByte();
			stream.skipBytes(MathUtil.valueSize(dataType, stream));
		}
	}

	private void updateToIndex(HprofSnapshot ma) throws IOException {
		skipFieldValues(2);
		ClassDumpRecord cd = describeClass();
		// A class that already has fields is only skipped past: static entries are id, type and
		// value, while instance entries are an id plus a type byte.
		if (cd.hasFields()) {
			skipFieldValues(stream.idSize());
			int length = stream.readUnsignedShort();
            stream.skipBytes(length * (stream.idSize() + 1));
		} else {
			int numStatic = stream.readUnsignedShort();
			final ArrayList<HeapFieldDescriptor> staticFields = new ArrayList<>(numStatic);
			for (int i = 0; i < numStatic; i++) {
				String name = ma.readOffset(stream.readId());
				int cpType = stream.readUnsignedByte();
				// Static values are skipped, not kept; readBody reads them later by index into
				// this list.
				HeapFieldDescriptor fd = new HeapFieldDescriptor(cd, name, cpType);
				fd.skipValue(stream);
				staticFields.add(fd);
			}
			int numFields = stream.readUnsignedShort();
			final ArrayList<HeapFieldDescriptor> instanceFields = new ArrayList<>(numFields);
			for (int i = 0; i < numFields; i++) {
				String name = ma.readOffset(stream.readId());
				int cpType = stream.readUnsignedByte();
				HeapFieldDescriptor fd = new HeapFieldDescriptor(cd, name, cpType);
				instanceFields.add(fd);
			}
			cd.setFields(staticFields, instanceFields);
		}
	}

	@Override
	protected void readBody(DataReader in, int sizeEstimate) throws IOException {
        references.clear();
        constantRefs.clear();
		int size = stream.readUnsignedShort();
		for (int i = 0; i < size; i++) {
            stream.skipBytes(2);
			int dataType = stream.readUnsignedByte();
			// Only entries whose type equals kindTwo keep their id as a ConstantReference; other
			// values are skipped by their size.
			if (dataType == ValueKinds.kindTwo) {
				ConstantReference constantRef = new ConstantReference(stream.readId());
                constantRefs.add(constantRef);
			} else {
                stream.skipBytes(MathUtil.valueSize(dataType, stream));
			}
		}
		ClassDumpRecord cd = describeClass();
		int sfcount = stream.readUnsignedShort();
		for (int i = 0; i < sfcount; i++) {
            stream.skipBytes(stream.idSize() + 1);
            // Indexes the static list that updateToIndex built, so the count in the record must
            // not exceed that list's size.
            HeapFieldDescriptor staticField = (HeapFieldDescriptor) cd.getStaticFields().get(i);
            references.add(staticField.readValue(stream));
		}
		int length = stream.readUnsignedShort();
        stream.skipBytes(length * (stream.idSize() + 1));
	}

	@Override
    public HeapClassData getClassInfo() {
		return describeClass();
	}
}
