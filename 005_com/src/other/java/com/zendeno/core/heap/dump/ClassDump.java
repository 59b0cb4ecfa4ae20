/*
 * Reads a class record and turns it into field descriptors on the shared ClassDef. When IDs are
 * wanted, read takes the class ID, which becomes both id and classId after toPhysical, then reads
 * the super ID and the field reader's data. It then skips the remaining IDs and the instance size
 * and notes where the constant pool starts. Without a writer, readFields builds the static and
 * instance descriptors once per ClassDef; with one, the inherited readData takes over. readValues
 * later re-parses the same tail and needs those static descriptors, in record order, to decode
 * each static value.
 */
package com.zendeno.core.heap.dump;

import com.zendeno.core.engine.FieldWriter;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.HeapAnalysis.ScanMode;
import com.zendeno.core.engine.HeapSegment.Header;
import com.zendeno.core.engine.hprof.HprofAnalysis;
import com.zendeno.core.engine.hprof.HprofSizes;
import com.zendeno.core.io.dump.DumpReader;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ClassObject;
import com.zendeno.core.model.ConstantRef;
import com.zendeno.core.model.FieldDescriptor;
import com.zendeno.core.model.FieldReader;
import com.zendeno.core.snapshot.ClassDescLookup;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Represents a record found in a Java heap dump which represents the meta data of a class. Instances of this class
 * describe both static as well as instance fields.
 *
 */
public class ClassDump extends ClassObject {

    /**
     * Creates a new {@link ClassDump} instance which can be used to read the class from a dump file.
     * 
     * @param context
     *            the resolution context during heap reading
     */
    public ClassDump(ClassDescLookup context) {
        super(context);
        this.fieldReader = new FieldReader();
    }

    public ClassDump() {
        this(null);
    }

    @Override
    public void read(HeapAnalysis analysis, ScanMode mode, FieldWriter writer, boolean precise, Header header) throws IOException {
        this.reader = analysis.getHeapReader();

        if (mode.isWithId()) {
            this.id = this.classId = analysis.toPhysical(this.reader.readPointer());
        } else {
            this.reader.skipBytes(analysis.getVersion());
        }

        // ignore stack trace serial number
        this.reader.skipBytes(4);

        // The super ID and the field reader data are only consumed when IDs are wanted; otherwise
        // the same bytes are skipped to stay in step.
        if (mode.isWithId()) {
            this.getClassDef().setSuperId(this.reader.readPointer());
            this.fieldReader.read(this.reader);
        } else {
            this.reader.skipBytes(this.reader.getPointerSize());
            this.fieldReader.skip(this.reader);
        }

        // ignore the remaining IDs and the instance size
        this.reader.skipBytes(this.reader.getPointerSize() * 4 + 4);

        // startPosition marks the constant pool, the first part that both readFields and
        // readValues parse.
        this.startPosition = this.reader.getPosition();
        this.resolved = false;

        if (writer == null) {
            readFields((HprofAnalysis) analysis);
        } else {
            readData(writer);
        }

        // The byte size is a fixed value, not one taken from the record.
        this.byteSize = 320L;
    }

    /**
     * Casts the inherited class info, so this fails if that object is not a ClassDef.
     */
    public ClassDef getClassDef() {
        return (ClassDef) super.getClassInfo();
    }

    @Override
    protected void readValues(DumpReader input, int segmentLeft) throws IOException {
        // Clearing first keeps repeated calls from appending the same values twice.
        this.values.clear();
        this.constants.clear();

        int count = this.reader.readUnsignedShort();

        for (int i = 0; i < count; ++i) {
            // Skips the 2-byte constant pool index; only object-typed entries are kept as
            // ConstantRef.
            this.reader.skipBytes(2);

            int type = this.reader.readUnsignedByte();

            // 2 = object reference
            if (type == 2) {
                ConstantRef value = new ConstantRef(this.reader.readPointer());
                this.constants.add(value);
            } else {
                // Other entries are skipped by the width that HprofSizes gives for their type.
                this.reader.skipBytes(HprofSizes.valueSize(type, this.reader));
            }
        }

        ClassDef classDef = getClassDef();

        count = this.reader.readUnsignedShort();

        for (int i = 0; i < count; ++i) {
            // Each static entry starts with a name ID and a type byte, followed by a value that
            // the descriptor at the same index decodes.
            this.reader.skipBytes(this.reader.getPointerSize() + 1);

            FieldDescriptor field = classDef.getStaticFields().get(i);
            this.values.add(field.readValue(this.reader));
        }

        count = this.reader.readUnsignedShort();
        // Instance field entries carry a name ID and a type byte but no value, so they are skipped
        // as one block.
        this.reader.skipBytes(count * (this.reader.getPointerSize() + 1));
    }

    /**
     * Skips count entries, each made of an index of cpIndexSize bytes, a type byte and a typed
     * value. Called with the pointer size, it skips the static fields, whose entries have that
     * same shape.
     */
    private void skipConstantPool(int cpIndexSize) throws IOException {
        int count = this.reader.readUnsignedShort();

        for (int i = 0; i < count; ++i) {
            // ignore "constant pool index"
            this.reader.skipBytes(cpIndexSize);

            int type = this.reader.readUnsignedByte();
            this.reader.skipBytes(HprofSizes.valueSize(type, this.reader));
        }
    }

    private void readFields(HprofAnalysis analysis) throws IOException {
        int count;

        skipConstantPool(2);
        ClassDef classDef = getClassDef();

        // With no ClassDef, or with fields already set, the static and instance entries are
        // skipped so the reader still ends after the record.
        if (classDef == null || classDef.hasFieldData()) {
            skipConstantPool(this.reader.getPointerSize());

            count = this.reader.readUnsignedShort();
            this.reader.skipBytes(count * (this.reader.getPointerSize() + 1));
        } else {
            String className = classDef.getClassName();

            count = this.reader.readUnsignedShort();
            ArrayList<FieldDescriptor> staticFields = new ArrayList<FieldDescriptor>(count);

            for (int i = 0; i < count; ++i) {
                // resolve the field name through the dump context
                String name = analysis.getString(this.reader.readPointer());
                name = analysis.getDumpContext().fieldName(className, true, name);

                int type = this.reader.readUnsignedByte();

                FieldDescriptor field = new FieldDescriptor(classDef, i, name, type);
                // The static value is skipped; only the name and type go into the descriptor.
                field.skipValue(this.reader);

                staticFields.add(field);
            }

            count = this.reader.readUnsignedShort();
            ArrayList<FieldDescriptor> instanceFields = new ArrayList<FieldDescriptor>(count);

            for (int i = 0; i < count; ++i) {
                String name = analysis.getString(this.reader.readPointer());
                name = analysis.getDumpContext().fieldName(className, true, name);

                int type = this.reader.readUnsignedByte();

                FieldDescriptor field = new FieldDescriptor(classDef, i, name, type);
                instanceFields.add(field);
            }

            // setFields only acts while the ClassDef has no field data, so the first class record
            // read for it wins.
            classDef.setFields(staticFields, instanceFields, analysis.getDumpContext().toFullName(className));
        }
    }

    @Override
    public ClassInfo getClassInfo() {
        return getClassDef();
    }

}
