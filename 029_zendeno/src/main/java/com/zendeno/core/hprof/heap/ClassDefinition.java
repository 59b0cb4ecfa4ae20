/*
 * Holds a class's id, name, static and instance field lists and super id. Instances are built from
 * a record in the heap reader, from a name and id, by copying a ClassRecord, or from a stream
 * written by writeTo. Field lists arrive once, either from that stream or through setFields.
 */
package com.zendeno.core.hprof.heap;

import com.zendeno.core.data.ClassLookup;
import com.zendeno.core.storage.buffer.AbstractBuffer;
import com.zendeno.core.engine.hprof.HprofHeapAnalysis;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.FieldInfo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

public class ClassDefinition extends ClassRecord {

	private int instanceSize2;

	public ClassDefinition(HprofHeapAnalysis heapAnalysis, ClassLookup classLookup) throws IOException {
		super(classLookup);
		AbstractBuffer buffer = heapAnalysis.getHeapReader();
		// The first int is kept as instanceSize2. The name's string id is resolved, then converted
		// by toClassName and toDescriptor.
		instanceSize2 = buffer.readInt();
		setId(buffer.readPointer());
		buffer.skipBytes(4);
		setClassName(applyKind(toClassName(heapAnalysis.getStringById(buffer.readPointer()))));
	}

	public ClassDefinition(ClassLookup classLookup, String className, long id) {
		super(classLookup);
		setClassName(className);
		setId(id);
		// Classes known only by name and id get a fixed instance size of 24.
		setInstanceSize(24);
	}

	public ClassDefinition(ClassRecord other) {
		super(other);
	}

	/**
	 * Must read in writeTo's order: long id, UTF name, counted static fields, counted instance
	 * fields, long super id.
	 */
	public ClassDefinition(DataInput dataInput, ClassLookup classLookup) throws IOException {
		super(classLookup);
		setId(dataInput.readLong());
		setClassName(dataInput.readUTF());
		int staticCount = dataInput.readInt();
		staticFields = new ArrayList<>(staticCount);
		for (int i = 0; i < staticCount; i++) {
			staticFields.add(new FieldInfo(this, i, dataInput));
		}
		int instanceCount = dataInput.readInt();
		instanceFields = new ArrayList<>(instanceCount);
		for (int i = 0; i < instanceCount; i++) {
			instanceFields.add(new FieldInfo(this, i, dataInput));
		}
		setSuperId(dataInput.readLong());
		hasFieldData = true;
	}

	/**
	 * Only the first call takes effect; once hasFieldData is set, later lists and names are
	 * ignored.
	 */
	public void setFields(ArrayList<FieldInfo> staticFields, ArrayList<FieldInfo> instanceFields, String className) {
		if (!hasFieldData) {
			this.staticFields = staticFields;
			this.instanceFields = instanceFields;
			setClassName(className);
			hasFieldData = true;
		}
	}

	public void writeTo(DataOutput out) throws IOException {
		out.writeLong(classId);
		out.writeUTF(getClassName());
		writeFieldList(out, staticFields);
		writeFieldList(out, instanceFields);
		out.writeLong(getSuperId());
	}

	private static void writeFieldList(DataOutput out, ArrayList<FieldInfo> fieldList) throws IOException {
		// A null list is written as count 0 and reads back as an empty list.
		if (fieldList == null) {
			out.writeInt(0);
		} else {
			out.writeInt(fieldList.size());
			for (FieldInfo fieldInfo : fieldList) {
				fieldInfo.writeTo(out);
			}
		}
	}

	private static String applyKind(String className) {
		return toDescriptor(className);
	}

	public int getInstanceSize2() {
		return instanceSize2;
	}

}
