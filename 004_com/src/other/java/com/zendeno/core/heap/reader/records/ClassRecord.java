/*
 * Reads a class record: a mask byte with the id size, reference size and a long-id flag, then the
 * id, instance size, superclass id, name and a list of field references. It registers the class
 * with the input through defineClass. The record uses its own id as its class reference and a
 * fixed retained size of 320. With a visitor, the references are stored in references, visited and
 * loaded is set; without one they are skipped and loaded is false.
 */
package com.zendeno.core.heap.reader.records;

import com.zendeno.core.analysis.AbstractHeapAnalysis;
import com.zendeno.core.analysis.FieldVisitor;
import com.zendeno.core.analysis.RecordHeaderReader;
import com.zendeno.core.heap.io.PrimitiveReader;
import com.zendeno.core.heap.reader.HeapInput;
import com.zendeno.core.events.HeapNode;
import com.zendeno.core.util.collections.primitive.LongKeyMap;

import java.io.IOException;

public class ClassRecord extends HeapNode {
    public ClassRecord(LongKeyMap<com.zendeno.core.heap2.ClassRecord> cache) {
        super(cache);
    }

    public ClassRecord() {
        this(null);
    }

    @Override
    public void readFields(AbstractHeapAnalysis data, AbstractHeapAnalysis.ScanMode mode, FieldVisitor visitor,
            boolean reset, RecordHeaderReader.RecordHeader header) throws IOException {
        retainedSize = 320;

        HeapInput in = (HeapInput) data;
        stream = data.getReader();
        int mask = stream.readUnsignedByte();
        int idsize = (mask & 0xC0) >>> 6;
        int refsize = (mask & 0x30) >>> 4;
        boolean longidMask = (mask & 8) > 0;
        id = in.readId(idsize, true);
        classRef = id;
        int size = stream.readInt();
        // The long-id mode is switched only after the id and the size have been read.
        in.setLongIds(longidMask);
        long superclass = stream.readId();
        String name = stream.readUTF();

        int fieldCount = stream.readInt();

        if (visitor == null) {
            loaded = false;
            stream.skipBytes(fieldCount * (1 << refsize));
        }
        else {
            loaded = true;
            references.clear();
            visitor.visitCount(this, fieldCount);
            for (int i = 0; i < fieldCount; i++) {
                long v = in.readId(refsize, false);
                references.add(v);
                visitor.visitRef(this, v, false, -1);
            }
        }

        // Runs in both branches, once the whole record has been consumed.
        in.defineClass(id, name, size, superclass);
    }

    @Override
    protected void readData(PrimitiveReader reader, int headerSize) throws IOException {
        throw new UnsupportedOperationException();
    }
}
