/*
 * Holds class metadata for a heap dump and saves it with write. write emits the id, name, instance
 * size and superclass id in the same order the DataInput constructor reads them back, and a null
 * superclass id is written as 0. The name-based constructor word-aligns the instance size and
 * builds the layout summary. The stream constructor does neither and instead marks the class as
 * having fields. The field-list getters return null, and the class-loader, collection and map
 * checks return false.
 */
package com.zendeno.core.analysis.heapdump2.record;

import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.HeapItemSummary;
import com.zendeno.core.util.collections.lookup.ClassLookup;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

public class ClassRecord extends HeapClassData {

    /**
     * Linked superclass record, set by setSuperClass and kept apart from the numeric superclass
     * id.
     */
    private ClassRecord superClass2;

    public ClassRecord(long id, String name, int instanceSize, long superClassId, ClassLookup classNameMap) {
        super(classNameMap);
        this.classId = id;
        this.className = name;
        setInstanceSize(alignToWord(instanceSize));
        setSuperClassId(superClassId);
        // Only the exact name java.lang.Class sets this flag.
        this.isJavaLangClass = name.equals("java.lang.Class");
        this.layout = new HeapItemSummary(getTypeKind(), classId);
    }

    public ClassRecord(DataInput in, ClassLookup classNameMap) throws IOException {
        super(classNameMap);
        this.classId = in.readLong();
        this.className = in.readUTF();
        setInstanceSize(in.readInt());
        setSuperClassId(in.readLong());
        this.hasFields = true;
    }

    public ClassRecord(HeapClassData classData) {
        super(classData);
    }

    public void write(DataOutput out) throws IOException {
        out.writeLong(this.classId);
        out.writeUTF(this.className);
        out.writeInt(getInstanceSize());
        Long superClassId = getSuperClassId();
        if (superClassId == null) {
            out.writeLong(0);
        } else {
            out.writeLong(superClassId);
        }
    }

    public ClassRecord getSuperClass2() {
        return superClass2;
    }

    public void setSuperClass(ClassRecord superClass) {
        this.superClass2 = superClass;
    }

    @Override
    public ArrayList getStaticFields() {
        return null;
    }

    @Override
    public ArrayList getInstanceFields() {
        return null;
    }

    @Override
    public ArrayList getAllInstanceFields() {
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
