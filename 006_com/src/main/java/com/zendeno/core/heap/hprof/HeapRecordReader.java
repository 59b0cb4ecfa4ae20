/*
 * Reads the one-byte kind code at the start of each dump sub-record and maps it to a HeapItemType.
 * The superclass receives three record parsers: one for instances, one for plain objects and one
 * for object arrays.
 */
package com.zendeno.core.heap.hprof;

import com.zendeno.core.analysis.AbstractObjectReader;
import com.zendeno.core.analysis.ObjectHeader;
import com.zendeno.core.heap.hprof.records.InstanceDumpRecord;
import com.zendeno.core.heap.hprof.records.ObjectArrayDumpRecord;
import com.zendeno.core.heap.hprof.records.ObjectDumpRecord;
import com.zendeno.core.analysis.io.HeapDataReader;
import com.zendeno.core.model.HeapItemType;

import java.io.IOException;

public class HeapRecordReader extends AbstractObjectReader {

    public HeapRecordReader() {
        super(new InstanceDumpRecord(), new ObjectDumpRecord(), new ObjectArrayDumpRecord());
    }

    @Override
    protected void readHeader(HeapDataReader importStream, ObjectHeader entry) throws IOException {
        // The raw code is kept in kindCode next to the mapped kind. The byte is read unsigned, so
        // codes run from 0 to 255 and a code such as 195 is not negative.
        entry.kindCode = importStream.readUnsignedByte();
        entry.kind = toDumpType(entry.kindCode);
    }

    private HeapItemType toDumpType(int code) {
        HeapItemType heapItemType;
        switch (code) {
            case 32:
                heapItemType = HeapItemType.CONCRETE_CLASS;
                break;
            case 33:
                heapItemType = HeapItemType.INSTANCE_OF_CLASS;
                break;
            case 34:
                heapItemType = HeapItemType.OBJECT_ARRAY;
                break;
            case 35:
            case 195:
                heapItemType = HeapItemType.BYTE_ARRAY;
                break;
            default:
                // Any other code stops the read with an unchecked RuntimeException, not an
                // IOException, so a caller that catches only IOException will not see it.
                throw new RuntimeException("unknown hprof dump type " + code);
        }

        return heapItemType;
    }

}
