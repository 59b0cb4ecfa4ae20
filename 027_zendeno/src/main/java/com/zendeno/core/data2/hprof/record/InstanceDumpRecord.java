/*
 * Parses instance dump records. dumpTo reads the object id, skips the trace field, maps the class
 * id, takes shallowSize from that class's instance size and calls readData. readData either skips
 * the field bytes by their stored length or walks the class's instance fields and reports each
 * object field to the visitor. readBody walks the same field list to collect every value into
 * references.
 */
package com.zendeno.core.data2.hprof.record;

import com.zendeno.core.util.collections.index.HeapIndex;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.data.ClassData;
import com.zendeno.core.data.FieldInfo;
import com.zendeno.core.data.InstanceDump;
import com.zendeno.core.data2.AbstractHeapReader;
import com.zendeno.core.data2.records.ItemVisitor;

import java.io.IOException;

public class InstanceDumpRecord extends InstanceDump
{
    public InstanceDumpRecord(HeapIndex<ClassData> classes)
    {
        super(classes, null);
    }

    public InstanceDumpRecord()
    {
        this(null);
    }

    public void dumpTo(AbstractHeapReader r, ItemVisitor v, boolean loadMethods)
        throws IOException
    {
        // id
        reader = r.getStorage();

        objectId = reader.readSizedValue();

        // trace
        reader.skipBytes(4);

        // class id
        id = r.mapId(reader.readSizedValue());

        shallowSize = resolveClassDesc().getInstanceSize();

        readData(v);
    }

    protected void readData(ItemVisitor v) throws IOException
    {
        refsLoaded = false;

        // key holds the offset of the 4-byte body length, which readBody also skips first.
        key = reader.getPosition();

        if (v == null)
        {
            int bodyLength = reader.readInt();
            reader.skipBytes(bodyLength);
        }
        else
        {
            reader.skipBytes(4);

            // Values appear in getAllInstanceFields order, so each non-object field must be
            // skipped by its size to keep the following reads aligned. Object fields pass their
            // isReferent flag to the visitor.
            for (FieldInfo field : resolveClassDesc().getAllInstanceFields())
            {
                if (field.isObjectType())
                    v.visitItem(this, reader.readSizedValue(), field
                        .isReferent());
                else
                    field.skipValue(reader);
            }
        }
    }

    protected void readBody(DataReader in) throws IOException
    {
        reader.skipBytes(4);

        for (FieldInfo field : resolveClassDesc().getAllInstanceFields())
            references.add(field.readValue(in));

    }
}
