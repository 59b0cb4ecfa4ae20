/*
 * Holds the class metadata the PHD reader knows: id, name, instance size and super class id, plus
 * a cached synthetic array class. It can be built from parsed values, copied from another class
 * record, or read back from the form writeTo produces. It reports no field lists and no class
 * loader, collection or map role.
 */
package com.zendeno.core.engine.phd.records;

import com.zendeno.core.data.ClassLookup;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.FieldInfo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

public class PhdObjectRecord extends ClassRecord {
    /**
     * Synthetic array class the snapshot creates for arrays whose elements are of this class; null
     * until first needed.
     */
    private PhdObjectRecord arrayClass;

    public PhdObjectRecord(long classId, String className, int instanceSize, long superClassId, ClassLookup context) {
        super(context);
        setId(classId);
        setClassName(toClassName(className));
        // Instance size is rounded up to 8, e.g. 20 becomes 24.
        setInstanceSize((int) alignTo8(instanceSize));
        setSuperId(superClassId);
    }

    /**
     * Reads the four values in the order writeTo writes them: long id, UTF name, int instance
     * size, long super id.
     */
    public PhdObjectRecord(DataInput in, ClassLookup context) throws IOException {
        super(context);
        setId(in.readLong());
        setClassName(in.readUTF());
        setInstanceSize(in.readInt());
        setSuperId(in.readLong());
        this.hasFieldData = true;
    }
    
    public PhdObjectRecord(ClassRecord classRecord) {
        super(classRecord);
    }

    public void writeTo(DataOutput out) throws IOException {
        out.writeLong(classId);
        out.writeUTF(getClassName());
        out.writeInt(getInstanceSize());
        out.writeLong(getSuperId());
    }

    public PhdObjectRecord getArrayClass() {
        return arrayClass;
    }

    public void setArrayClass(PhdObjectRecord arrayClass) {
        this.arrayClass = arrayClass;
    }

    @Override
    public ArrayList<FieldInfo> getStaticFields() {
        return null;
    }

    @Override
    public ArrayList<FieldInfo> getInstanceFields() {
        return null;
    }

    @Override
    public ArrayList<FieldInfo> getAllFields() {
        return null;
    }

    @Override
    public boolean isClassLoader() {
        return false;
    }

    @Override
    public boolean isCollectionClass() {
        return false;
    }

    @Override
    public boolean isMapClass() {
        return false;
    }
}
