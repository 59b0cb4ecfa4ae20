/*
 * Holds one class of the heap dump: its id, its name in dotted or array-descriptor form, and its
 * instance and static field lists. One constructor reads a class-load record through the snapshot;
 * another rebuilds the class from the stream writeTo produces, so those two must keep the same
 * order. setFields installs lists parsed later from a class dump record.
 */
package com.zendeno.core.heap.hprof.records;

import com.zendeno.core.primitives.LongKeyedMap;
import com.zendeno.core.heap.io.HprofReader;
import com.zendeno.core.heapdump.HprofSnapshot;
import com.zendeno.core.model.CallNodeData;
import com.zendeno.core.model.FieldInfo;
import com.zendeno.core.model.HeapObjectRef;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

public class LoadedClass extends CallNodeData {

    public LoadedClass(HprofSnapshot source,LongKeyedMap<CallNodeData> classMap) throws IOException {
        super(classMap);

        HprofReader in = source.getReader();
        // Body layout: 4 skipped bytes, class id, 4 more skipped bytes, then the name string's id,
        // which lookupName turns into "unknown" when absent.
        in.skipBytes(4);
        classId = in.readId();
        in.skipBytes(4); // stack trace serial
        className = source.lookupName(in.readId()).replace('/','.');
        // E.g. "java/lang/String;" becomes "java.lang.String".
        if (className.endsWith(";")) {
            className = className.substring(0,className.length()-1);
        }
        if (className.endsWith("[]")) {
            className = toJvmDescriptor(className);
        }
        resolveClassObject();
    }

    /**
     * Counts trailing "[]" pairs, maps a primitive base to its one-letter code or prefixes "L"
     * otherwise, then adds one "[" per dimension: "int[][]" gives "[[I" and "java.lang.String[]"
     * gives "[Ljava.lang.String", with no closing semicolon.
     */
    private static String toJvmDescriptor(String className) {
        int dimension = 0;
        while (className.endsWith("[]")) {
            className = className.substring(0,className.length()-2);
            dimension++;
        }

        if (className.equals("byte")) {
            className = "B";
        }
        else if (className.equals("char")) {
            className = "C";
        }
        else if (className.equals("double")) {
            className = "D";
        }
        else if (className.equals("float")) {
            className = "F";
        }
        else if (className.equals("int")) {
            className = "I";
        }
        else if (className.equals("long")) {
            className = "J";
        }
        else if (className.equals("short")) {
            className = "S";
        }
        else if (className.equals("boolean")) {
            className = "Z";
        }
        else {
            className = "L"+className;
        }
        for (int i=0; i < dimension; i++) {
            className = "["+className;
        }
        return className;
    }

    public LoadedClass(CallNodeData descriptor) {
        super(descriptor);
    }

    private void resolveClassObject() {
        isClassClass = className.equals("java.lang.Class");
        classObjectRef = new HeapObjectRef(getClassDescriptor(),classId);
    }

    public LoadedClass(DataInput in,LongKeyedMap<CallNodeData> classMap) throws IOException {
        super(classMap);

        classId = in.readLong();
        className = in.readUTF();

        // Each list is an int count followed by that many FieldInfo entries, instance list first.
        int length = in.readInt();
        instanceFields = new ArrayList<FieldInfo>(length);
        for (int i=0; i < length; i++) {
            instanceFields.add(new FieldInfo(this,in));
        }

        length = in.readInt();
        staticFields = new ArrayList<FieldInfo>(length);
        for (int i=0; i < length; i++) {
            staticFields.add(new FieldInfo(this,in));
        }

        // The trailing long, written by writeTo, is passed to setSuperId.
        setSuperId(in.readLong());

        fieldsSet = true;
    }

    public void setFields(ArrayList<FieldInfo> instanceFields, ArrayList<FieldInfo> staticFields) {
        // Stored by reference, not copied.
        this.instanceFields = instanceFields;
        this.staticFields = staticFields;
        fieldsSet = true;
    }

    public void writeTo(DataOutput out) throws IOException {
        out.writeLong(classId);
        out.writeUTF(className);
        // A null list is written as count 0 and so reads back empty.
        if (instanceFields == null) {
            out.writeInt(0);
        }
        else {
            out.writeInt(instanceFields.size());
            for (FieldInfo info : instanceFields) {
                info.writeTo(out);
            }
        }
        if (staticFields == null) {
            out.writeInt(0);
        }
        else {
            out.writeInt(staticFields.size());
            for (FieldInfo info : staticFields) {
                info.writeTo(out);
            }
        }
        Long classObjectId = getClassObjectId();
        // A null class object id is written as 0.
        if (classObjectId == null) {
            out.writeLong(0L);
        }
        else {
            out.writeLong(classObjectId);
        }
    }


}
