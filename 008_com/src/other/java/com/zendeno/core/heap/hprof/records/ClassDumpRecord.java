/*
 * Parses a class dump record into a ClassInfo whose descriptor is a LoadedClass. dumpTo reads the
 * fixed header and marks dataOffset. With no visitor it fills the descriptor's field lists from
 * the record; given a visitor, it hands the fields to visitFields instead. readData walks the same
 * layout again to collect static object ids as flagged items and static values.
 */
package com.zendeno.core.heap.hprof.records;

import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.core.util.collections.maps.IdNameMap;
import com.zendeno.core.heap.HeapAccess;
import com.zendeno.core.heap.HeapVisitor;
import com.zendeno.core.heapdump.HprofSnapshot;
import com.zendeno.core.heapdump.HprofUtils;
import com.zendeno.core.model.CallNodeData;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ExtraInfo;
import com.zendeno.core.model.FieldInfo;
import com.zendeno.core.model.FlaggedItem;

import java.io.IOException;
import java.util.ArrayList;

public class ClassDumpRecord extends ClassInfo {

    public ClassDumpRecord(IdNameMap<CallNodeData> classMap) {
        super(classMap);
    }

    public ClassDumpRecord() {
        this(null);
    }

    @Override
    public LoadedClass getClassDesc() {
        // Casts, so the descriptor held by the superclass must be a LoadedClass.
        return (LoadedClass)super.getClassDesc();
    }

    @Override
	public void dumpTo(HeapAccess snapshot,HeapVisitor writer, boolean resolveRefs) throws IOException {
        this.stream = snapshot.getReader();
		// The transformed class id also serves as the address.
		id = snapshot.transformId(stream.readId());
        address = id;
		stream.skipBytes(4); // stack trace serial
		getClassDesc().setSuperId(stream.readId());
        extra = new ExtraInfo();
        extra.readFrom(stream);
        // Four more ids are skipped and the instance size is read and dropped, leaving the stream
        // at the first entry list, where dataOffset points.
        stream.skipBytes(stream.idSize() * 4);
		stream.readInt(); // instance size
        dataOffset = stream.position();

        needsResolve = false;

		if (writer == null) {
            readClassFields((HprofSnapshot) snapshot);
        }
        else {
            visitFields(writer);
        }

        // A fixed 320 for every class, whatever its fields.
        shallowSize = 320;
	}

	/**
	 * Skips a list with an unsigned 16-bit count; each entry is an idSize-byte key, a type byte
	 * and a value whose width sizeOfType gives.
	 */
	private void skipEntries(int idSize) throws IOException {
		int length = stream.readUnsignedShort();
		for (int i = 0; i < length; i++) {
			stream.skipBytes(idSize);
			int type = stream.readUnsignedByte();
			stream.skipBytes(HprofUtils.sizeOfType(type,stream));
		}
	}

	private void readClassFields(HprofSnapshot snapshot) throws IOException {
		skipEntries(2);

        LoadedClass loadedClass = getClassDesc();

        // A class whose fields are already set only skips the other two lists, each field
        // descriptor being one id plus one type byte, so fields are parsed once per class.
        if (loadedClass.hasFields()) {
            skipEntries(stream.idSize());

            int fieldCount = stream.readUnsignedShort();
            stream.skipBytes(fieldCount*(stream.idSize() + 1));
        }
        else {
            // These entries carry values that FieldInfo.readFrom consumes; they become setFields'
            // first argument, and the next list of name id and type only becomes the second.
            int length = stream.readUnsignedShort();
            ArrayList<FieldInfo> fields = new ArrayList<FieldInfo>(length);
            for (int i = 0; i < length; i++) {
                long nameId = stream.readId();
                String name = snapshot.lookupName(nameId);
                int type = stream.readUnsignedByte();
                FieldInfo field = new FieldInfo(loadedClass,name,type);
                field.readFrom(stream);
                fields.add(field);
            }

            int staticSize = stream.readUnsignedShort();
            ArrayList<FieldInfo> staticFields = new ArrayList<FieldInfo>(staticSize);
            for (int i = 0; i < staticSize; i++) {
                long nameId = stream.readId();
                String name = snapshot.lookupName(nameId);
                int type = stream.readUnsignedByte();
                staticFields.add(new FieldInfo(loadedClass,name,type));
            }
            loadedClass.setFields(fields,staticFields);
        }
    }

    /**
	 * Reads referenced objects and static field values.
	 *
	 * @param input
	 * @throws IOException
	 */
    @Override
	protected void readData(ProfilerDataInput input) throws IOException {
		// Cleared first so a repeated call does not add to an earlier result.
		values.clear();
        flaggedItems.clear();

		int staticSize = stream.readUnsignedShort();
		for (int i = 0; i < staticSize; i++) {
			stream.skipBytes(2);
			int type = stream.readUnsignedByte();
			// Only type 2 entries yield an id, kept as a FlaggedItem; other types are skipped by
			// size.
			if (type == 2) { // object
                FlaggedItem item = new FlaggedItem(stream.readId());
				flaggedItems.add(item);
			} else {
				stream.skipBytes(HprofUtils.sizeOfType(type,stream));
			}
		}

		LoadedClass jvmClass = getClassDesc();

		int length = stream.readUnsignedShort();
		for (int i = 0; i < length; i++) {
			stream.skipBytes(stream.idSize() + 1);
			// Entry i is decoded by element i of getStaticFields, so that list must be at least as
			// long as this count.
			FieldInfo field = (FieldInfo) jvmClass.getStaticFields().get(i);
			values.add(field.readValue(stream));
		}

		length = stream.readUnsignedShort();
		stream.skipBytes(length * (stream.idSize() + 1));
	}
}
