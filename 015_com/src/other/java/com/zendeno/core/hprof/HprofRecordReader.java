/*
 * Reads the one-byte tag at the start of each heap-dump sub-record and turns it into an object
 * kind. The base reader receives separate class, instance and other record readers from the
 * constructor. Any tag outside the handled set stops reading with a runtime exception.
 */
package com.zendeno.core.hprof;

import com.zendeno.core.model.ObjectKind;
import com.zendeno.core.storage.ItemReader;
import com.zendeno.core.storage.ItemReader.ItemHeader;
import com.zendeno.core.storage.hprof.records.ClassRecordReader;
import com.zendeno.core.storage.hprof.records.InstanceRecordReader;
import com.zendeno.core.storage.hprof.records.OtherRecordReader;
import com.zendeno.core.storage.io.ClassesBuffer;

import java.io.IOException;

public class HprofRecordReader extends ItemReader
{
    public HprofRecordReader()
    {
        super(new ClassRecordReader(), new InstanceRecordReader(), new OtherRecordReader());
    }

    @Override
    protected void readHeader(ClassesBuffer dataInput,  ItemHeader itemHeader) throws IOException
    {
        // The raw tag byte is stored in the header's size field, and its mapped kind is stored in
        // type.
        itemHeader.size = dataInput.readUnsignedByte();
        itemHeader.type = tagToType(itemHeader.size);
    }

    /**
     * Only tags 32 to 35 and 195 are accepted, with 35 and 195 both giving BYTE_ARRAY. For
     * example, tag 33 yields INSTANCE, while tag 36 falls through to the exception.
     */
    private ObjectKind tagToType(int tag)
    {
        switch (tag)
        {
            case 32:
                return ObjectKind.CLASS;
            case 33:
                return ObjectKind.INSTANCE;
            case 34:
                return ObjectKind.OBJECT_ARRAY;
            case 35:
            case 195:
                return ObjectKind.BYTE_ARRAY;
        }
        throw new RuntimeException("unknown hprof dump type " + tag);
    }
}
