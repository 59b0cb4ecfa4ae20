package com.zendeno.core.heap.dump;

import com.zendeno.core.engine.hprof.HprofAnalysis;
import com.zendeno.core.io.dump.DumpReader;
import com.zendeno.core.model.ClassData;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.FieldDescriptor;
import com.zendeno.core.snapshot.ClassDescLookup;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Represents a record found in a Java heap dump which represents the meta data of a class. Instances of this class
 * describe both static as well as instance fields.
 *
 */
public class ClassDef extends ClassInfo {

    private int stackTraceSerial;

    /**
     * Creates a new {@link ClassDef} instance by reading its properties from a dump file.
     * 
     * @param snapshot
     *            the analysis that provides the dump reader and the string records
     * @param context
     *            the context to use
     * @throws IOException
     *             on I/O errors
     */
    public ClassDef(HprofAnalysis snapshot, ClassDescLookup context) throws IOException {
        super(context);

        DumpReader reader = snapshot.getHeapReader();

        // This stack trace serial is kept for getStackTraceSerial, while the second 4-byte field
        // after the class ID is skipped.
        this.stackTraceSerial = reader.readInt();
        setClassId(reader.readPointer());

        // ignore stack trace serial number
        reader.skipBytes(4);

        // string record that contains the class name
        setClassName(detectFlavor(toClassName(snapshot.getString(reader.readPointer()))));

        initStructure();
    }

    public ClassDef(ClassDescLookup context, String className, long classId) {
        super(context);
        setClassName(className);
        setClassId(classId);

        initStructure();
        // Classes built directly from a name and ID get a fixed instance size of 24 bytes.
        setInstanceBytes(24);
    }

    private void initStructure() {
        this.classData = new ClassData(getKind(), this.classId);
    }

    private static String detectFlavor(String className) {
        return toTypeDescriptor(className);
    }

    public ClassDef(ClassInfo other) {
        super(other);
    }

    /**
     * The fields are read in the same order that writeTo writes them: ID, name, static fields,
     * instance fields, super ID.
     */
    public ClassDef(DataInput in, ClassDescLookup context) throws IOException {
        super(context);

        setClassId(in.readLong());
        setClassName(in.readUTF());

        int count = in.readInt();
        this.staticFields = new ArrayList<FieldDescriptor>(count);

        for (int i = 0; i < count; ++i) {
            this.staticFields.add(new FieldDescriptor(this, i, in));
        }

        count = in.readInt();
        this.instanceFields = new ArrayList<FieldDescriptor>(count);

        for (int i = 0; i < count; ++i) {
            this.instanceFields.add(new FieldDescriptor(this, i, in));
        }

        setSuperId(in.readLong());

        this.hasFieldData = true;
    }

    public void setFields(ArrayList<FieldDescriptor> staticFields, ArrayList<FieldDescriptor> instanceFields, String qualifiedKey) {
        // The first field set wins, and later calls are ignored once field data exists, including
        // field data read from a stream.
        if (!this.hasFieldData) {
            this.staticFields = staticFields;
            this.instanceFields = instanceFields;
            setClassName(qualifiedKey);
            this.hasFieldData = true;
        }

    }

    public void writeTo(DataOutput out) throws IOException {
        out.writeLong(this.classId);
        out.writeUTF(getClassName());
        writeFieldList(out, this.staticFields);
        writeFieldList(out, this.instanceFields);
        out.writeLong(getSuperId());
    }

    private static void writeFieldList(DataOutput out, ArrayList<FieldDescriptor> fields) throws IOException {
        // A null field list is written as an empty one, so reading it back gives an empty list
        // rather than null.
        if (fields == null) {
            out.writeInt(0);
        } else {
            out.writeInt(fields.size());

            for (FieldDescriptor field : fields) {
                field.writeNameAndSignature(out);
            }
        }
    }

    public int getStackTraceSerial() {
        return this.stackTraceSerial;
    }

}
