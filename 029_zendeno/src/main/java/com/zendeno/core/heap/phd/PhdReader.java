/*
 * Reads the one-byte tag that starts each PHD record and maps it to a heap item type, so the
 * dispatcher can pass the record to the class, instance or array reader given to it. The raw tag
 * code is kept in the header for those readers to decode further.
 */
package com.zendeno.core.heap.phd;

import com.zendeno.core.engine.phd.records.PhdArrayRecord;
import com.zendeno.core.engine.phd.records.PhdClassRecord;
import com.zendeno.core.engine.phd.records.PhdInstanceRecord;
import com.zendeno.core.engine.ObjectDispatcher;
import com.zendeno.core.heap2.HeapItemType;
import com.zendeno.core.storage.buffer.AbstractBuffer;

import java.io.IOException;

public class PhdReader extends ObjectDispatcher {
    public PhdReader() {
        super(new PhdClassRecord(), new PhdInstanceRecord(), new PhdArrayRecord());
    }

    @Override
    protected void readHeader(AbstractBuffer reader, TypeHeader header) throws IOException {
        header.typeCode = reader.readUnsignedByte();
        header.type = mapTagToType(header.typeCode);
    }

    /**
     * High bits are tested first: bit 7 or 6 marks a short instance form, and bit 5 a short
     * primitive array, whose real element type the array record sets later. Otherwise 4 is a long
     * instance, 5 and 8 are object arrays (8 with an element count), 6 a class and 7 a long
     * primitive array. Tag 3 maps to null and any other value throws.
     */
    private HeapItemType mapTagToType(int tag) throws IOException {      
        if ((tag & 0x80) > 0) {
            return HeapItemType.INSTANCE;
        }
        if ((tag & 0x40) > 0) {
            return HeapItemType.INSTANCE;
        }
        if ((tag & 0x20) > 0) {
            return HeapItemType.BYTE_ARRAY;
        }
        
        if (tag == 0x4) {
            return HeapItemType.INSTANCE;
        } else if (tag == 0x5) {
            return HeapItemType.OBJECT_ARRAY;
        } else if (tag == 0x6) {
            return HeapItemType.CLASS;
        } else if (tag == 0x7) {
            return HeapItemType.BYTE_ARRAY;
        } else if (tag == 0x8) {
            return HeapItemType.OBJECT_ARRAY;
        } else if (tag == 0x3) {
            return null;
        } else {
            throw new IOException("unexpected tag "+tag);
        }
    }
}
