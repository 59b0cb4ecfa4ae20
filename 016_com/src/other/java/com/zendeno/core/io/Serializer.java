/*
 * Base for writers of heap item dumps. A subclass declares through accepts which item kinds it
 * handles and writes headers and blocks. The default record and array-count methods write nothing
 * and only move the DumpCache past the data.
 */
package com.zendeno.core.io;

import com.zendeno.core.dump.ArrayDump;
import com.zendeno.core.dump.FieldInfo;
import com.zendeno.core.dump.HeapItemDump;
import com.zendeno.core.dump.HeapItemKind;
import com.zendeno.core.io.reader.DumpCache;

import java.io.IOException;

public abstract class Serializer {

    public abstract boolean accepts(HeapItemKind itemKind);

    public abstract void writeHeader(HeapItemDump item, int count) throws IOException;

    public abstract void writeBlock(HeapItemDump item, long bytesPerField, boolean compact, int fieldCount) throws IOException;

    public void writeRecord(HeapItemDump item, DumpCache cache, FieldInfo field, int elementSize) throws IOException {
        field.skipValue(cache);
    }

    public void writeCount(ArrayDump array, DumpCache cache, int count) throws IOException {
        // The long cast keeps the byte count from wrapping: 8-byte elements times 300,000,000 is
        // 2,400,000,000, which is beyond int range.
        cache.skip((long) array.getElementSize() * count);
    }

}
