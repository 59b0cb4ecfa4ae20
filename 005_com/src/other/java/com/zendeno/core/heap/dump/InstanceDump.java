/*
 * Reads one instance record: the object ID, the class ID in FULL mode, then readData, which either
 * skips the field bytes or streams each field to a FieldWriter in getAllFields order. readValues
 * later decodes the same fields into values. getClassInfo falls back to the analysis's unknown
 * class when the class ID does not resolve.
 */
package com.zendeno.core.heap.dump;

import com.zendeno.core.engine.FieldWriter;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.HeapAnalysis.ScanMode;
import com.zendeno.core.engine.HeapSegment.Header;
import com.zendeno.core.engine.hprof.HprofAnalysis;
import com.zendeno.core.io.dump.DumpReader;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.FieldDescriptor;
import com.zendeno.core.model.ReferenceValue;
import com.zendeno.core.snapshot.ClassDescLookup;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Represents a record found in a Java heap dump which represents the instance of a Java class (other than the meta
 * class).
 *
 */
public class InstanceDump extends ReferenceValue {

    /**
     * Creates a new {@link InstanceDump} containing no data.
     * 
     * @param context
     *            the resolution context during heap reading
     */
    public InstanceDump(ClassDescLookup context) {
        super(context);
    }

    public InstanceDump() {
        this(null);
    }

    @Override
    public void read(HeapAnalysis analysis, ScanMode mode, FieldWriter writer, boolean precise, Header header) throws IOException {
        this.reader = analysis.getHeapReader();

        if (mode.isWithId()) {
            this.id = this.reader.readPointer();
        } else {
            this.reader.skipBytes(this.reader.getPointerSize());
        }

        // ignore stack trace serial number
        this.reader.skipBytes(4);

        if (mode == ScanMode.FULL) {
            this.classId = analysis.toPhysical(this.reader.readPointer());
            // byteSize comes from the class's instance size and is only set in FULL mode.
            this.byteSize = getClassInfo().getInstanceBytes();
        } else {
            this.reader.skipBytes(this.reader.getPointerSize());
        }

        readData(writer);
    }

    /**
     * Assigns the values to write down to the given {@link FieldWriter} object.
     * 
     * @param writer
     *            optional field writer
     */
    @Override
    protected void readData(FieldWriter writer) throws IOException {
        this.resolved = false;
        // startPosition points at the instance data length, which readData reads or skips and
        // readValues skips.
        this.startPosition = this.reader.getPosition();

        int instanceBytes;

        if (writer == null) {
            // Skipping by the recorded length keeps the reader in step without knowing the fields.
            instanceBytes = this.reader.readInt();
            this.reader.skipBytes(instanceBytes);
        } else {
            ClassInfo classInfo = super.getClassInfo();

            // Uses the inherited lookup without the fallback, so an unresolved class sends count 0
            // and has its data skipped.
            if (classInfo == null) {
                instanceBytes = this.reader.readInt();
                this.reader.skipBytes(instanceBytes);

                writer.writeCount(this, 0);
            } else {
                // skip the length of the instance data
                this.reader.skipBytes(4);

                writer.writeCount(this, classInfo.getRefFieldCount());

                ArrayList<FieldDescriptor> fields = classInfo.getAllFields();
                // Relies on getAllFields listing the fields in the order their bytes appear, since
                // each field consumes its own width from the reader.
                for (int i = 0; i < fields.size(); ++i) {
                    FieldDescriptor field = fields.get(i);

                    if (field.isObjectType()) {
                        // The flag is true only for a referent field whose class reference
                        // strength the reader's context accepts through isObjectId.
                        writer.writeValue(this, this.reader.readPointer(), field.isReferent()
                                        && this.reader.getContext().isObjectId(classInfo.getReferenceStrength()), -1);
                    } else {
                        writer.writeFields(this, this.reader, field, i);
                    }
                }
            }
        }
    }

    @Override
    protected void readValues(DumpReader reader, int segmentLeft) throws IOException {
        // Skips the length int in front of the field data.
        this.reader.skipBytes(4);

        ArrayList<FieldDescriptor> fields = getClassInfo().getAllFields();
        for (FieldDescriptor field : fields) {
            this.values.add(field.readValue(reader));
        }
    }

    @Override
    public ClassInfo getClassInfo() {
        ClassInfo info = super.getClassInfo();

        if (info != null) {
            return info;
        }

        // Unresolved classes map to the analysis's unknown class, which requires the reader
        // context to be an HprofAnalysis.
        return ((HprofAnalysis) this.reader.getContext()).getUnknownClass();
    }

}
