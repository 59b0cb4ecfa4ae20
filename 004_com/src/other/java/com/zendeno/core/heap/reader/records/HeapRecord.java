/*
 * Class description that carries only an id, a name, an aligned instance size and a superclass id,
 * plus a parent link that callers set. The field-list queries return null, and the array,
 * interface and primitive-class checks return false. write and the DataInput constructor share one
 * order: long id, UTF name, int size, long superclass id.
 */
package com.zendeno.core.heap.reader.records;

import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.events.FieldDescriptor;
import com.zendeno.core.events.HeapIdentity;
import com.zendeno.core.util.collections.primitive.LongKeyMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

public class HeapRecord extends ClassRecord {
    /**
     * Not derived from superId here; only setParent assigns it.
     */
    private HeapRecord parent;

    public HeapRecord(long id, String name, int instanceLength, long superId, LongKeyMap<ClassRecord> cache) {
        super(cache);
        setObjectId(id);
        setName(intern(name));
        // The instance length is aligned here, while the DataInput constructor keeps the size as
        // read, which is the aligned getSize value that write emits.
        setSize((int) alignUp(instanceLength));
        setSuperId(superId);
        this.id = new HeapIdentity(getHeapFile(), objectId);
    }

    public HeapRecord(DataInput in, LongKeyMap<ClassRecord> cache) throws IOException {
        super(cache);
        setObjectId(in.readLong());
        setName(in.readUTF());
        setSize(in.readInt());
        setSuperId(in.readLong());
        // Only records read back this way are marked complete.
        complete = true;
    }

    public HeapRecord(ClassRecord other) {
        super(other);
    }

    /**
     * Writes this record in the format read by
     * {@link #HeapRecord(DataInput, LongKeyMap)}.
     * @param out the data output
     * @throws IOException on error
     */
    public void write(DataOutput out) throws IOException {
        out.writeLong(objectId);
        out.writeUTF(getName());
        out.writeInt(getSize());
        out.writeLong(getSuperId());
    }

    public HeapRecord getParent() {
        return parent;
    }

    public void setParent(HeapRecord parent) {
        this.parent = parent;
    }

    @Override
    public ArrayList<FieldDescriptor> getFieldDescriptors() {
        return null;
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
    public boolean isArrayClass() {
        return false;
    }

    @Override
    public boolean isInterface() {
        return false;
    }

    @Override
    public boolean isPrimitiveClass() {
        return false;
    }
}
