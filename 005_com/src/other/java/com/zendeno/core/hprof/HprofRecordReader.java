/*
 * Maps each heap record tag byte from a dump to the heap object type that the shared object reader
 * uses, and builds that reader with class, instance and array dump handlers. readHeader reads one
 * unsigned byte and stores it both as the header size and, after translation, as the record type.
 */
package com.zendeno.core.hprof;

import com.zendeno.core.engine.AbstractObjectReader;
import com.zendeno.core.heap.dump.ArrayDump;
import com.zendeno.core.heap.dump.ClassDump;
import com.zendeno.core.heap.dump.InstanceDump;
import com.zendeno.core.io.dump.DumpReader;
import com.zendeno.core.model.HeapObjectType;

import java.io.IOException;

public class HprofRecordReader extends AbstractObjectReader {

    public HprofRecordReader() {
        super(new ClassDump(), new InstanceDump(), new ArrayDump());
    }

    @Override
    protected void readHeader(DumpReader dumpReader, Header header) throws IOException {
        header.size = dumpReader.readUnsignedByte();
        header.type = toHeapObjectType(header.size);
    }

    private HeapObjectType toHeapObjectType(int dump) {
        switch (dump) {
            case 0x20: return HeapObjectType.CLASS;
            case 0x21: return HeapObjectType.INSTANCE;
            case 0x22: return HeapObjectType.OBJECT_ARRAY;
            // Both 0xc3 and 0x23 map to BYTE_ARRAY. Any other tag throws at once, so an unexpected
            // byte stops the read instead of being skipped.
            case 0xc3:
            case 0x23: return HeapObjectType.BYTE_ARRAY;
            default: throw new RuntimeException("unknown hprof dump type " + dump);
        }
    }

}
