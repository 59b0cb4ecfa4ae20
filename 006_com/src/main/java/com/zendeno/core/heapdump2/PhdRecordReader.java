/*
 * Turns the first byte of each record in a portable heap dump into an item kind. The base reader
 * is given object, instance and array record handlers, and this class only sets the header's raw
 * code and mapped kind before those handlers read the body.
 */
package com.zendeno.core.heapdump2;

import com.zendeno.core.analysis.AbstractObjectReader;
import com.zendeno.core.analysis.ObjectHeader;
import com.zendeno.core.analysis.heapdump2.record.ArrayRecord;
import com.zendeno.core.analysis.heapdump2.record.InstanceRecord;
import com.zendeno.core.analysis.heapdump2.record.ObjectRecord;
import com.zendeno.core.analysis.io.HeapDataReader;
import com.zendeno.core.model.HeapItemType;

import java.io.IOException;

public class PhdRecordReader extends AbstractObjectReader {

    public PhdRecordReader() {
        super(new ObjectRecord(), new InstanceRecord(), new ArrayRecord());
    }

    @Override
    protected void readHeader(HeapDataReader stream, ObjectHeader objectHeader) throws IOException {
        objectHeader.kindCode = stream.readUnsignedByte();
        objectHeader.kind = tagToKind(objectHeader.kindCode);
    }

    /**
     * Flag bits are tested before exact values, so the order matters: 0x80 or 0x40 means an
     * instance and 0x20 means a byte array, which makes 0x25 a byte array rather than an object
     * array. Codes 4 to 8 map one to one, 3 gives null, and any other code throws.
     */
    private HeapItemType tagToKind(int tag) throws IOException {
        if ((tag & 0x80) > 0) {
            return HeapItemType.INSTANCE_OF_CLASS;
        }

        if ((tag & 0x40) > 0) {
            return HeapItemType.INSTANCE_OF_CLASS;
        }

        if ((tag & 0x20) > 0) {
            return HeapItemType.BYTE_ARRAY;
        }

        if (tag == 0x04) {
            return HeapItemType.INSTANCE_OF_CLASS;
        }

        if (tag == 0x05) {
            return HeapItemType.OBJECT_ARRAY;
        }

        if (tag == 0x06) {
            return HeapItemType.CONCRETE_CLASS;
        }

        if (tag == 0x07) {
            return HeapItemType.BYTE_ARRAY;
        }

        if (tag == 0x08) {
            return HeapItemType.OBJECT_ARRAY;
        }

        if (tag == 0x03) {
            return null;
        }

        throw new IOException("unexpected tag " + tag);
    }

}
