/*
 * Reads one GC root sub-record. The tag byte is mapped to a ReferenceKind, the id that follows is
 * kept, and the rest of the record is skipped using a payload size chosen by kind. An unrecognised
 * tag or kind throws RuntimeException out of read.
 */
package com.zendeno.core.data2.hprof.record;

import com.zendeno.core.data.ReferenceKind;
import com.zendeno.core.data2.AbstractHeapReader;
import com.zendeno.core.data2.records.EntryRecord;
import com.zendeno.core.fileaccess.FileAccess;

import java.io.IOException;

public class GcRootRecord extends EntryRecord
{
    public void read(AbstractHeapReader r) throws IOException
    {
        FileAccess f = r.getStorage();

        int type = f.readUnsignedByte();

        kind = toRootType(type);

        id = f.readSizedValue();

        // Skipping the payload leaves storage at the next sub-record's tag.
        f.skipBytes(payloadSize(f));

    }

    /**
     * Returns the bytes left after the id. JNI_GLOBAL's size follows the word size, so with 8-byte
     * ids it skips 8. Tags 0x03 and 0x08 both become JAVA_FRAME, so both skip 8 bytes.
     */
    private int payloadSize(FileAccess f)
    {
        switch (kind)
        {

        case MONITOR_USED:
        case STICKY_CLASS:
        case UNKNOWN:
            return 0;
        case JAVA_FRAME:
            return 8;
        case NATIVE_STACK:
        case THREAD_BLOCK:
            return 4;
        case JNI_GLOBAL:
            return f.getWordSize();
        case JNI_LOCAL:
            return 8;
        default:
            throw new RuntimeException("unknown root type" + kind);
        }
    }

    /**
     * The tag is read unsigned, so 0xff arrives as 255 and matches its case.
     */
    private static ReferenceKind toRootType(int type)
    {
        switch (type)
        {
        case 0x01:
            return ReferenceKind.JNI_GLOBAL;
        case 0x02:
            return ReferenceKind.JNI_LOCAL;
        case 0x03:
            return ReferenceKind.JAVA_FRAME;
        case 0x04:
            return ReferenceKind.NATIVE_STACK;
        case 0x05:
            return ReferenceKind.STICKY_CLASS;
        case 0x06:
            return ReferenceKind.THREAD_BLOCK;
        case 0x07:
            return ReferenceKind.MONITOR_USED;
        case 0x08:
            return ReferenceKind.JAVA_FRAME;
        case 0xff:
            return ReferenceKind.UNKNOWN;
        default:
            throw new RuntimeException("root type not found " + type);
        }
    }
}
