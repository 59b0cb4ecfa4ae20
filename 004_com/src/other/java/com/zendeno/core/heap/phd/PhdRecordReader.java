/*
 * Reads each record header as one unsigned tag byte and classifies it into an ItemType for the
 * shared RecordHeaderReader. The high bits are tested first: 0x80 or 0x40 give INSTANCE and 0x20
 * gives BYTE_ARRAY, so only tags below 0x20 reach the exact comparisons. Tag 3 yields a null type,
 * and any other unlisted tag aborts reading with an IOException.
 */
package com.zendeno.core.heap.phd;

import com.zendeno.core.analysis.RecordHeaderReader;
import com.zendeno.core.heap.io.PrimitiveReader;
import com.zendeno.core.heap.reader.records.ArrayRecord;
import com.zendeno.core.heap.reader.records.ClassRecord;
import com.zendeno.core.heap.reader.records.PrimitiveArrayRecord;
import com.zendeno.core.events.ItemType;

import java.io.IOException;

public class PhdRecordReader extends RecordHeaderReader
{
    public PhdRecordReader ()
    {
        // Supplies class, primitive-array and object-array record readers to the base class.
        super(new ClassRecord(), new PrimitiveArrayRecord(), new ArrayRecord());
    }

    @Override
    protected void readRecordHeader (PrimitiveReader in, RecordHeader rh) throws IOException
    {
        rh.tag = in.readUnsignedByte();
        rh.type = tagToType(rh.tag);
    }

    private ItemType tagToType (int tag) throws IOException
    {
        // Example: tag 0xC5 has 0x80 set and returns INSTANCE without checking 0x40; tag 0x25
        // fails the first two tests and returns BYTE_ARRAY.
        if ((tag & 0x80) > 0)
        {
            return ItemType.INSTANCE;
        }
        else if ((tag & 0x40) > 0)
        {
            return ItemType.INSTANCE;
        }
        else if ((tag & 0x20) > 0)
        {
            return ItemType.BYTE_ARRAY;
        }
        else if (tag == 4)
        {
            return ItemType.INSTANCE;
        }
        else if (tag == 5)
        {
            return ItemType.OBJECT_ARRAY;
        }
        else if (tag == 6)
        {
            return ItemType.CLASS;
        }
        else if (tag == 7)
        {
            return ItemType.BYTE_ARRAY;
        }
        else if (tag == 8)
        {
            return ItemType.OBJECT_ARRAY;
        }
        else if (tag == 3)
        {
            // Returns null instead of throwing, so callers receive a header that has no type.
            return null;
        }
        else
        {
            throw new IOException("unexpected tag " + tag);
        }
    }
}
