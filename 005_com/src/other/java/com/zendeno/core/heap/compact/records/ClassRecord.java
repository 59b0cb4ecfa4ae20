/*
 * Holds a class description for the compact dump: id, name, instance size, superclass id and an
 * optional parent link. The DataInput constructor reads the same four values, in the same order,
 * that writeTo writes, so the two must change together. Field lists are null and the kind checks
 * report false.
 */
package com.zendeno.core.heap.compact.records;

import com.zendeno.core.snapshot.ClassDescLookup;
import com.zendeno.core.model.ClassData;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.FieldDescriptor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

public class ClassRecord extends ClassInfo {

    private ClassRecord parent;

    /**
     * The name is converted by toClassName and the size rounded with alignToWord before being
     * stored; classData is built from the resulting kind and id.
     */
    public ClassRecord(long id, String name, int sizeIds, long parentId, ClassDescLookup lookup) {
        super(lookup);
        setClassId(id);
        setClassName(toClassName(name));
        setInstanceBytes((int)alignToWord(sizeIds));
        setSuperId(parentId);
        classData = new ClassData(getKind(), this.classId);
    }

    public ClassRecord(DataInput input, ClassDescLookup lookup) throws IOException {
        super(lookup);
        setClassId(input.readLong());
        setClassName(input.readUTF());
        setInstanceBytes(input.readInt());
        setSuperId(input.readLong());
        // Records restored from a stream are marked as having field data.
        hasFieldData = true;
    }

    public ClassRecord(ClassInfo info) {
        super(info);
    }

    public void writeTo(DataOutput output) throws IOException {
        output.writeLong(classId);
        output.writeUTF(getClassName());
        output.writeInt(getInstanceBytes());
        output.writeLong(getSuperId());
    }

    public ClassRecord getParent() {
        return parent;
    }

    public void setParent(ClassRecord parent) {
        this.parent = parent;
    }

    @Override
    public ArrayList<FieldDescriptor> getStaticFields() {
        return null;
    }

    @Override
    public ArrayList<FieldDescriptor> getInstanceFields() {
        return null;
    }

    @Override
    public ArrayList<FieldDescriptor> getAllFields() {
        return null;
    }

    @Override
    public boolean isClassLoader() {
        return false;
    }

    @Override
    public boolean isCollection() {
        return false;
    }

    @Override
    public boolean isMap() {
        return false;
    }
}
