/*
 * Reads and writes the fixed-size header of one heap record and serves as a reusable view of it.
 * write() emits up to four 4-byte fields in a fixed order: reference count, allocation time, class
 * id and encoded size. The first two depend on settings and the last two on the kind. read()
 * consumes the same fields in the same order, and sizeOf() adds up the same bytes, so all three
 * must change together. One instance is refilled by each read() call.
 */
package com.zendeno.core.index;

import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.ObjectInfo;
import com.zendeno.core.io.dump.DumpReader;
import com.zendeno.core.engine.io.SizeCodec;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.HeapObjectType;

import java.io.DataOutput;
import java.io.IOException;

public class HeapEntry implements ObjectInfo {

    private HeapObjectType kind;
    private ClassInfo classDesc;
    private int id;
    private int traceId;
    private long size;
    private int position;
    private boolean isLast;
    private DumpReader reader;

    public HeapEntry(HeapObjectType type) {
        this.kind = type;
    }

    /**
     * Fills this entry from the reader's current position. id is the logical record index, and
     * flag becomes the isRoot() result. Both flag and reader are stored before the -1 check, so a
     * -1 index still changes them but returns null.
     */
    ObjectInfo read(HeapAnalysis settings, DumpReader reader, int id, boolean flag) throws IOException {

        this.isLast = flag;
        this.reader = reader;

        if (id == -1) {
            return null;
        }

        this.position = id;

        // Without stored reference counts no bytes are read, and the field takes the settings'
        // focus tag instead.
        if (settings.isStoreReferenceCounts()) {
            this.id = reader.readInt();
        } else {
            this.id = settings.getFocusTag();
        }

        if (settings.isStoreValues()) {
            this.traceId = reader.readInt();
        }

        int desc = 0;

        // Only object arrays, instances and classes carry a class id; other kinds get the root
        // class that settings map to the kind.
        if (kind == HeapObjectType.OBJECT_ARRAY ||
            kind == HeapObjectType.INSTANCE     ||
            kind == HeapObjectType.CLASS) {
            desc = reader.readInt();
            this.classDesc = settings.getClassById(desc);
        } else {
            this.classDesc = settings.getRootClassOf(kind);
        }

        // Instances store no size, so their size comes from their class; every other kind decodes
        // a 4-byte size with SizeCodec. An instance with no known class falls back to 24 bytes.
        if (kind != HeapObjectType.INSTANCE) {
            int len = reader.readInt();
            this.size = SizeCodec.decode(len, HeapAnalysis.DEFAULT_ID_BYTES);
        } else if (this.classDesc != null) {
            this.size = this.classDesc.getInstanceBytes();
        } else {
            System.err.println("ERROR: no class desc for id " + desc);
            this.size = 8 * 3;
        }

        return this;
    }

    /**
     * Writes the header that read() consumes, field for field; RecordWriter writes the prefix
     * store bytes just before it.
     */
    static void write(HeapItem item, DataOutput out, HeapAnalysis settings) throws IOException {

        if (settings.isStoreReferenceCounts()) {
            out.writeInt(item.getReferenceCount());
        }

        if (settings.isStoreValues()) {
            out.writeInt(item.getAllocationTime());
        }

        HeapObjectType kind = item.getType();

        if (kind == HeapObjectType.OBJECT_ARRAY ||
            kind == HeapObjectType.INSTANCE     ||
            kind == HeapObjectType.CLASS) {
            ClassInfo desc = item.getObject();
            out.writeInt(settings.getIdOf(desc));
        }

        if (kind != HeapObjectType.INSTANCE) {
            long bytes = item.getShallowSize();
            out.writeInt(SizeCodec.encode(bytes, HeapAnalysis.DEFAULT_ID_BYTES));
        }
    }

    /**
     * Example: with reference counts and values both stored, an INSTANCE header is 4 + 4 + 4 = 12
     * bytes (no size field), an OBJECT_ARRAY 16, and a primitive array 12 (size but no class id).
     * RecordIndex adds this to the prefix store size to get its fixed record stride.
     */
    public static int sizeOf(HeapAnalysis settings, HeapObjectType type) {

        int result = 0;

        if (settings.isStoreReferenceCounts()) {
            result += 4;
        }

        if (settings.isStoreValues()) {
            result += 4;
        }

        if (type == HeapObjectType.OBJECT_ARRAY ||
            type == HeapObjectType.INSTANCE     ||
            type == HeapObjectType.CLASS) {
            result += 4;
        }

        if (type != HeapObjectType.INSTANCE) {
            result += 4;
        }

        return result;
    }

    @Override
    public HeapObjectType getType() {
        return this.kind;
    }

    @Override
    public ClassInfo getObject() {
        return this.classDesc;
    }

    @Override
    public int getAllocationTime() {
        return this.traceId;
    }

    @Override
    public long getShallowSize() {
        return this.size;
    }

    /**
     * Returns the logical index saved by read(), not a byte count.
     */
    @Override
    public long getRetainedSize() {
        return this.position;
    }

    @Override
    public int getReferenceCount() {
        return this.id;
    }

    /**
     * Looks up the reference count through the reader's context, using the logical index from the
     * last read().
     */
    public int refCount() {
        return reader.getContext().referenceCount(position);
    }

    public int index() {
        return position;
    }

    /**
     * True when the flag passed to read() was set; RecordIndex passes the flag read from the
     * prefix store.
     */
    @Override
    public boolean isRoot() {
        return isLast;
    }
}
