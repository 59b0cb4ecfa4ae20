/*
 * Parses instance records: readRecord reads or skips the id and, in FULL mode, the class id, then
 * visitFields records dataOffset at the field-block length. Field values are decoded later by
 * readContent in getAllFields order, the same order the visitor walk uses.
 */
package com.zendeno.core.hprof.heap;

import com.zendeno.core.data.ClassLookup;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.AbstractHeapAnalysis.VisitMode;
import com.zendeno.core.engine.ObjectVisitor;
import com.zendeno.core.engine.ObjectDispatcher;
import com.zendeno.core.storage.buffer.AbstractBuffer;
import com.zendeno.core.engine.hprof.HprofHeapAnalysis;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.FieldInfo;

import java.io.IOException;
import java.util.ArrayList;

public class InstanceDump extends com.zendeno.core.heap2.InstanceDump {


	public InstanceDump(ClassLookup classLookup) {
		super(classLookup);
	}

	public InstanceDump() {
		this(null);
	}

	@Override
	public void readRecord(AbstractHeapAnalysis heapAnalysis, VisitMode scope, ObjectVisitor visitor,
			boolean collectPrimitiveArrays, ObjectDispatcher.TypeHeader details) throws IOException {
		AbstractBuffer buffer = heapAnalysis.getHeapReader();
		if (scope.includesIds()) {
			id = buffer.readPointer();
		} else {
			buffer.skipBytes(buffer.getPointerSize());
		}
		buffer.skipBytes(4); // stack trace
		if (scope == VisitMode.FULL) {
			classId = heapAnalysis.getAddressForId(buffer.readPointer());
			// Depends on classId being set just above; if the class can't be found,
			// FALLBACK_CLASS's instance size is used.
			size = getClassDesc().getInstanceSize();
		} else {
			buffer.skipBytes(buffer.getPointerSize());
		}
		visitFields(visitor, buffer);
	}

	@Override
	public ClassRecord getClassDesc() {
		ClassRecord result = super.getClassDesc();
		// Callers of getClassDesc therefore never get null.
		return result != null ? result : HprofHeapAnalysis.FALLBACK_CLASS;
	}

	@Override
	protected void readContent(AbstractBuffer buffer, int valueType) throws IOException {
		// Expects the buffer at dataOffset and skips the 4-byte length.
		buffer.skipBytes(4);
		for (FieldInfo field : getClassDesc().getAllFields()) {
			values.add(field.readValue(buffer));
		}
	}

	@Override
	protected void visitFields(ObjectVisitor visitor, AbstractBuffer buffer) throws IOException {
		loaded = false;
		dataOffset = buffer.getPosition();
		if (visitor == null) {
			buffer.skipBytes(buffer.readInt());
		} else {
			// Uses the superclass lookup to bypass the fallback. With no real class, the block is
			// skipped by its length and zero references are reported.
			ClassRecord classRecord = super.getClassDesc();
			if (classRecord == null) {
				buffer.skipBytes(buffer.readInt());
				visitor.writeCount(this, 0);
			} else {
				buffer.skipBytes(4);
				visitor.writeCount(this, classRecord.getRefFieldCount());
				ArrayList<FieldInfo> allFields = classRecord.getAllFields();
				for (int i = 0; i < allFields.size(); i++) {
					final FieldInfo fieldInfo = allFields.get(i);
					if (fieldInfo.isObjectType()) {
						// The weak flag is set only for the referent field, and only when the
						// context treats the class's reference type as weak.
						visitor.writeValue(this, buffer.readPointer(), fieldInfo.isReferentField() && buffer.getContext().isWeakReferenceType(classRecord.getReferenceType()), -1);
					} else {
						visitor.writeDetails(this, buffer, fieldInfo, i);
					}
				}
			}
		}
	}

}
