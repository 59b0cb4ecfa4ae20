/*
 * Parses array dump records from an HPROF heap dump through the shared storage reader. dumpTo
 * reads the array's object id, skips the trace field and hands off to readArrayElements.
 * readArrayElements records the body offset in key, reads the element count and type, and either
 * walks or skips the elements while setting shallowSize. readBody later rereads the same count and
 * type and loads the element values.
 */
package com.zendeno.core.data2.hprof.record;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.data.ArrayContent;
import com.zendeno.core.data.TypeTag;
import com.zendeno.core.data2.AbstractHeapReader;
import com.zendeno.core.data2.records.ItemVisitor;
import com.zendeno.core.hprof.HprofUtils;
import com.zendeno.core.hprof.type.HprofObjectTypes;

import java.io.IOException;

public class ArrayDumpRecord extends ArrayContent
{
    public ArrayDumpRecord()
    {
        super(null, null);
        selected = true;
    }

    public void dumpTo(AbstractHeapReader r, ItemVisitor v, boolean trace)
        throws IOException
    {
        reader = r.getStorage();

        objectId = reader.readSizedValue();

        // trace
        reader.skipBytes(4);

        readArrayElements(v);
    }

    protected void readArrayElements(ItemVisitor v) throws IOException
    {
        refsLoaded = false;

        // key holds the file offset of the element count, which is the same field readBody reads
        // first.
        key = reader.getPosition();
        int numElems = reader.readInt();

        if (kind == TypeTag.OBJECT_ARRAY)
        {
            id = reader.readSizedValue();

            if (v == null)
                reader.skipBytes(reader.getWordSize() * numElems);
            else
            {
                // Each element id goes to the visitor with false, unlike instance fields, which
                // pass their isReferent flag.
                for (int i = 0; i < numElems; i++)
                    v.visitItem(this, reader.readSizedValue(), false);
            }
        }
        else
        {
            id = 0;

            // For a primitive array, kind is replaced by the element type byte, e.g. 0xa gives
            // INT_ARRAY.
            kind = HprofObjectTypes.toJavaType(reader.readUnsignedByte());

            reader.skip((long) elementSize() * numElems);

        }

        // Example: 5 four-byte elements give 12 + 20 = 32, already a multiple of 8, while 3
        // one-byte elements give 15, which rounds to 16. The long cast keeps large counts from
        // overflowing int.
        shallowSize = (int) HprofUtils
            .roundUpTo(12 + (long) elementSize() * numElems, 8);
    }

    protected void readBody(DataReader in) throws IOException
    {
        // numElems
        int numElems = reader.readInt();

        // elemType
        if (kind == TypeTag.OBJECT_ARRAY)
        {
            id = reader.readSizedValue();
        }
        else
        {
            id = 0;
            kind = HprofObjectTypes.toJavaType(reader.readUnsignedByte());
        }

        int taken = readElements(in, references, kind, numElems);

        // readElements may take fewer than numElems values, so the rest are skipped to leave the
        // reader after the record.
        if (numElems > taken)
            reader.skip((long) elementSize() * (numElems - taken));
    }
}
