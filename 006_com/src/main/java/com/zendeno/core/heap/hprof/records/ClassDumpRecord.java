/*
 * Holds one class of a heap dump, built either from a class record in a snapshot's object store or
 * from the compact form that write() produces. The snapshot path normalizes the name to dotted
 * form and to array descriptors before it derives the layout summary. Field lists arrive later
 * through setFields, which InstanceDumpRecord calls while indexing.
 */
package com.zendeno.core.heap.hprof.records;

import com.zendeno.core.heap.hprof.HprofSnapshot;
import com.zendeno.core.analysis.io.HeapDataReader;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.HeapFieldDescriptor;
import com.zendeno.core.model.HeapItemSummary;
import com.zendeno.core.util.collections.lookup.ClassLookup;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

public class ClassDumpRecord extends HeapClassData {
	/**
	 * Raw int read first in the snapshot constructor; it is not part of the compact form that
	 * write() emits or that the DataInput constructor reads.
	 */
	private int instanceSize2;

	public ClassDumpRecord(HprofSnapshot ma, ClassLookup cnm) throws IOException {
		super(cnm);
        final HeapDataReader is = ma.getObjectStore();
        instanceSize2 = is.readInt();
		classId = is.readId();
		is.skipBytes(4);
		// The name id is resolved through the snapshot, and slashes become dots, so
		// java/lang/String reads as java.lang.String.
		className = ma.readOffset(is.readId()).replace('/', '.');
		if (className.endsWith(";")) {
			className = className.substring(0, className.length() - 1);
		}
		if (className.endsWith("[]")) {
			className = parseArrayKind(className);
		}
		initFields();
	}

	private static String parseArrayKind(String className) {
		int dims = 0;
		while (className.endsWith("[]")) {
			className = className.substring(0, className.length() - 2);
			dims++;
		}
		String s;
		if (className.equals("byte")) {
			s = "B";
		} else if (className.equals("char")) {
			s = "C";
		} else if (className.equals("double")) {
			s = "D";
		} else if (className.equals("float")) {
			s = "F";
		} else if (className.equals("int")) {
			s = "I";
		} else if (className.equals("long")) {
			s = "J";
		} else if (className.equals("short")) {
			s = "S";
		} else if (className.equals("boolean")) {
			s = "Z";
		} else {
			s = "L" + className;
		}
		for (int i = 0; i < dims; i++) {
			s = "[" + s;
		}
		return s;
	}

	public ClassDumpRecord(HeapClassData cd) {
		super(cd);
	}

	private void initFields() {
		// Runs after name normalization, so the comparison sees the dotted name.
		isJavaLangClass = className.equals("java.lang.Class");
		layout = new HeapItemSummary(getTypeKind(), Long.valueOf(classId));
	}

	/**
	 * Reads the layout that write() emits: id, name, counted static and instance descriptors, then
	 * the super id. A null super id is written as 0 and comes back as 0.
	 */
	public ClassDumpRecord(DataInput is, ClassLookup classNames) throws IOException {
		super(classNames);
		classId = is.readLong();
		className = is.readUTF();
		int size = is.readInt();
		staticFields = new ArrayList<>(size);
		for (int i = 0; i < size; ++i) {
			staticFields.add(new HeapFieldDescriptor(this, is));
		}
		size = is.readInt();
		instanceFields = new ArrayList<>(size);
		for (int i = 0; i < size; ++i) {
			instanceFields.add(new HeapFieldDescriptor(this, is));
		}
		setSuperClassId(Long.valueOf(is.readLong()));
		hasFields = true;
	}

	public void setFields(ArrayList sf, ArrayList inf) {
		this.staticFields = sf;
		this.instanceFields = inf;
		hasFields = true;
	}

	public void write(DataOutput os) throws IOException {
		os.writeLong(classId);
		os.writeUTF(className);
		if (staticFields == null) {
			os.writeInt(0);
		} else {
			os.writeInt(staticFields.size());
			for (HeapFieldDescriptor fd : (ArrayList<HeapFieldDescriptor>) staticFields) {
				fd.writeTo(os);
			}
		}
		if (instanceFields == null) {
			os.writeInt(0);
		} else {
			os.writeInt(instanceFields.size());
			for (HeapFieldDescriptor fd : (ArrayList<HeapFieldDescriptor>) instanceFields) {
				fd.writeTo(os);
			}
		}
		final Long superId = getSuperClassId();
		if (superId == null) {
			os.writeLong(0);
		} else {
			os.writeLong(superId.longValue());
		}
	}

	public int getInstanceSize2() {
		return instanceSize2;
	}
}
