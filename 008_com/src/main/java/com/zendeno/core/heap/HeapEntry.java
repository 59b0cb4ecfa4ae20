/*
 * Holds one reference entry: a ReferenceKind, a raw address and an object id kept in canonical
 * form. An entry is filled either from the dump through HeapAccess's reader or from a stream
 * produced by write. The id passes through fromExternalId on the way in and toExternalId on the
 * way out.
 */
package com.zendeno.core.heap;

import com.zendeno.core.heap.io.HprofReader;
import com.zendeno.core.model.ReferenceKind;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class HeapEntry {
    protected ReferenceKind type;
    protected long rawAddress;
    private long objectId;

    public HeapEntry() {
    }

    public HeapEntry(ReferenceKind type, long raw) {
        this.type = type;
        this.rawAddress = raw;
    }

    /**
     * Reads exactly the layout write produces: an int kind id, a long raw address, then a long
     * external id.
     */
    public HeapEntry(HeapAccess context, DataInput in) throws IOException {
        type = ReferenceKind.fromId(in.readInt());
        rawAddress = in.readLong();
        objectId = context.fromExternalId(in.readLong());
    }

    /**
     * Reads the dump layout instead: an unsigned byte kind, then two id-sized values.
     */
    public void read(HeapAccess context) throws IOException {
        HprofReader reader = context.getReader();
        type = ReferenceKind.fromId(reader.readUnsignedByte());
        rawAddress = reader.readId();
        objectId = context.fromExternalId(reader.readId());
    }

    public ReferenceKind getType() {
        return type;
    }

    public long getRawAddress() {
        return rawAddress;
    }

    public void setRawAddress(long rawAddress) {
        this.rawAddress = rawAddress;
    }

    public long getObjectId() {
        return objectId;
    }

    public void write(DataOutput out, HeapAccess context) throws IOException {
        out.writeInt(type.getId());
        out.writeLong(rawAddress);
        out.writeLong(context.toExternalId(objectId));
    }
}
