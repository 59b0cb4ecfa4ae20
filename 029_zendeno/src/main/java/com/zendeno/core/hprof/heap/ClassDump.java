/*
 * Parses class dump records into a ClassDefinition. readRecord reads or skips the class id (mapped
 * through getAddressForId), super id and class loader reference according to VisitMode, then skips
 * the rest of the header and sets dataOffset at the constant-pool count. Without a visitor it
 * fills the definition's field lists through readFields. readContent later rereads from dataOffset
 * and relies on the static field list that readFields supplied.
 */
package com.zendeno.core.hprof.heap;

import com.zendeno.core.data.ClassLookup;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.AbstractHeapAnalysis.VisitMode;
import com.zendeno.core.engine.ObjectVisitor;
import com.zendeno.core.engine.ObjectDispatcher;
import com.zendeno.core.storage.buffer.AbstractBuffer;
import com.zendeno.core.engine.hprof.HeapSizes;
import com.zendeno.core.engine.hprof.HprofHeapAnalysis;
import com.zendeno.core.heap2.ClassLoaderRef;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.FieldInfo;
import com.zendeno.core.heap2.IndexedRef;

import java.io.IOException;
import java.util.ArrayList;

public class ClassDump extends com.zendeno.core.heap2.ClassDump {

	public ClassDump(ClassLookup classLookup) {
		super(classLookup);
		// readRecord calls readFrom or skipFrom on this object, so it must exist before any record
		// is read.
		classLoaderRef = new ClassLoaderRef();
	}

	public ClassDump() {
		this(null);
	}


	@Override
	public void readRecord(AbstractHeapAnalysis heapAnalysis, VisitMode scope, ObjectVisitor visitor,
			boolean collectPrimitiveArrays, ObjectDispatcher.TypeHeader details) throws IOException {
		AbstractBuffer buffer = heapAnalysis.getHeapReader();
		if (scope.includesIds()) {
			classId = heapAnalysis.getAddressForId(buffer.readPointer());
			id = classId;
		} else {
			buffer.skipBytes(heapAnalysis.getFormatVersion());
		}
		buffer.skipBytes(4); // stack trace
		if (scope.includesIds()) {
			getClassDefinition().setSuperId(buffer.readPointer());
			classLoaderRef.readFrom(buffer);
		} else {
			buffer.skipBytes(buffer.getPointerSize());
			classLoaderRef.skipFrom(buffer);
		}
		// skip some more stuff we don't need
		buffer.skipBytes(4 * buffer.getPointerSize() + 4);
		dataOffset = buffer.getPosition();
		loaded = false;
		if (visitor == null) {
			readFields(heapAnalysis.getHeapReader(), (HprofHeapAnalysis) heapAnalysis);
		} else {
			visitReferences(buffer, visitor);
		}
		// fake size
		size = 320;
	}

	public ClassDefinition getClassDefinition() {
		// The description is cast, so anything other than a ClassDefinition held by the superclass
		// throws ClassCastException.
		return (ClassDefinition) super.getClassDesc();
	}

	@Override
	public ClassRecord getClassDesc() {
		return getClassDefinition();
	}

	/**
	 * Each entry is an idSize-byte key, a type byte and a value sized by HeapSizes.valueSize. For
	 * example, two entries with idSize 2 and 4-byte values take 2 * (2 + 1 + 4) = 14 bytes after
	 * the count.
	 */
	private void skipEntries(AbstractBuffer buffer, int idSize) throws IOException {
		final int stringRefs = buffer.readUnsignedShort();
		for (int i = 0; i < stringRefs; i++) {
			buffer.skipBytes(idSize);
			buffer.skipBytes(HeapSizes.valueSize(buffer.readUnsignedByte(), buffer));
		}
	}

	/**
	 * Constant-pool entries are keyed by a 2-byte index, while static field entries are keyed by a
	 * pointer, so skipEntries takes the key size as a parameter.
	 */
	private void readFields(AbstractBuffer buffer, HprofHeapAnalysis heapAnalysis) throws IOException {
		// skip constant pool
		skipEntries(buffer, 2);
		ClassDefinition classDefinition = getClassDefinition();
		// Field lists are built only once per definition. A null definition, or one that already
		// has fields, goes to the skipping branch, which must consume exactly the same bytes.
		if (classDefinition != null && !classDefinition.hasFieldData()) {
			String classPrefix = classDefinition.getClassName();
			// read static fields
			int staticFieldCount = buffer.readUnsignedShort();
			ArrayList<FieldInfo> staticFields = new ArrayList<>(staticFieldCount);
			for (int i = 0; i < staticFieldCount; i++) {
				// Static values are skipped here because readContent decodes them later. Names are
				// resolved through the cache context with the class name.
				String fieldName = heapAnalysis.getCacheContext().findFieldName(classPrefix, true,
						heapAnalysis.getStringById(buffer.readPointer()));
				int fieldType = buffer.readUnsignedByte();
				FieldInfo fieldInfo = new FieldInfo(classDefinition, i, fieldName, fieldType);
				fieldInfo.skipValue(buffer);
				staticFields.add(fieldInfo);
			}
			// read instance fields
			int instanceFieldCount = buffer.readUnsignedShort();
			ArrayList<FieldInfo> instanceFields = new ArrayList<>(instanceFieldCount);
			for (int i = 0; i < instanceFieldCount; i++) {
				String fieldName = heapAnalysis.getCacheContext().findFieldName(classPrefix, true,
						heapAnalysis.getStringById(buffer.readPointer()));
				int fieldType = buffer.readUnsignedByte();
				instanceFields.add(new FieldInfo(classDefinition, i, fieldName, fieldType));
			}
			// apply field information to class definition
			classDefinition.setFields(staticFields, instanceFields, heapAnalysis.getCacheContext().deobfuscate(classPrefix));
		} else {
			// skip static fields
			skipEntries(buffer, buffer.getPointerSize());
			// skip instance fields
			buffer.skipBytes(buffer.readUnsignedShort() * (buffer.getPointerSize() + 1));
		}
	}

	@Override
	protected void readContent(AbstractBuffer buffer, int valueType) throws IOException {
		values.clear();
		fieldRefs.clear();
		// constant pool: only object references are kept
		final int constObjects = buffer.readUnsignedShort();
		for (int i = 0; i < constObjects; i++) {
			buffer.skipBytes(2); // pool index
			int valueType2 = buffer.readUnsignedByte();
			if (valueType2 == 2) {
				IndexedRef ref = new IndexedRef(buffer.readPointer());
				fieldRefs.add(ref);
			} else {
				buffer.skipBytes(HeapSizes.valueSize(valueType2, buffer));
			}
		}
		// read static field values
		ClassDefinition classDefinition = getClassDefinition();
		final int staticFields = buffer.readUnsignedShort();
		for (int i = 0; i < staticFields; i++) {
			buffer.skipBytes(buffer.getPointerSize() + 1);
			// The i-th static value is decoded with the i-th FieldInfo from readFields, so that
			// list must be at least as long as the record's static count.
			FieldInfo fieldInfo = classDefinition.getStaticFields().get(i);
			values.add(fieldInfo.readValue(buffer));
		}
		// Each instance field entry is a name pointer plus a type byte; for example, 3 fields with
		// 8-byte pointers take 27 bytes.
		buffer.skipBytes(buffer.readUnsignedShort() * (buffer.getPointerSize() + 1));
	}
}
