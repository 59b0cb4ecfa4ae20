/*
 * Supplies ObjectDispatcher with the class, instance and array dump readers, and decodes the tag
 * that leads each heap record. readHeader consumes exactly one unsigned byte and stores both the
 * raw code and the HeapItemType it maps to, so the buffer must sit on a record's tag byte when it
 * is called.
 */
package com.zendeno.core.hprof;

import com.zendeno.core.engine.ObjectDispatcher;
import com.zendeno.core.storage.buffer.AbstractBuffer;
import com.zendeno.core.hprof.heap.ArrayDump;
import com.zendeno.core.hprof.heap.ClassDump;
import com.zendeno.core.hprof.heap.InstanceDump;
import com.zendeno.core.heap2.HeapItemType;

import java.io.IOException;

public class HprofRecordParser extends ObjectDispatcher {
    public HprofRecordParser() {
        super(new ClassDump(), new InstanceDump(), new ArrayDump());
    }

    @Override
    protected void readHeader(AbstractBuffer buf, ObjectDispatcher.TypeHeader header) throws IOException {
        header.typeCode = buf.readUnsignedByte();
        header.type = toObjectType(header.typeCode);
     }

    /**
     * Codes 35 and 195 both map to BYTE_ARRAY; any unlisted code throws, so an unexpected tag ends
     * the read instead of being skipped.
     */
    private HeapItemType toObjectType(int type) {
        switch (type) {
            case 32:    return HeapItemType.CLASS;
            case 33:    return HeapItemType.INSTANCE;
            case 34:    return HeapItemType.OBJECT_ARRAY;
            case 35:
            case 195:    return HeapItemType.BYTE_ARRAY;
            default:    throw new RuntimeException("unknown hprof dump type " + type);
        }
    }
}
