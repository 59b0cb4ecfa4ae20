/*
 * Gives FormatReader one reusable record object for each dump kind and maps a sub-record's tag
 * byte to the TypeTag that selects among them.
 */
package com.zendeno.core.hprof;

import com.zendeno.core.data.TypeTag;
import com.zendeno.core.data2.FormatReader;
import com.zendeno.core.fileaccess.FileAccess;
import com.zendeno.core.data2.hprof.record.ArrayDumpRecord;
import com.zendeno.core.data2.hprof.record.ClassDumpRecord;
import com.zendeno.core.data2.hprof.record.InstanceDumpRecord;

import java.io.IOException;

public class HprofFormatReader extends FormatReader
{
    public HprofFormatReader()
    {
        super(new ClassDumpRecord(), new InstanceDumpRecord(),
            new ArrayDumpRecord());
    }

    protected TypeTag readRecordType(FileAccess input)
        throws IOException
    {
        // read type tag
        int type = input.readUnsignedByte();

        switch (type)
        {
        case 0x20:
            return TypeTag.CONCRETE_CLASS; // class

        case 0x21:
            return TypeTag.INSTANCE_OF_CLASS; // instance

        case 0x22:
            return TypeTag.OBJECT_ARRAY; // object array

        // Tag 0x23 covers every primitive array; ArrayDumpRecord later replaces this kind with the
        // element type read from the body.
        case 0x23:
            return TypeTag.BYTE_ARRAY; // byte array

        // Any other tag throws. HprofReader sends tags below 0x20 to GcRootRecord instead.
        default:
            throw new RuntimeException("unknown hprof dump type " + type);
        }
    }
}
