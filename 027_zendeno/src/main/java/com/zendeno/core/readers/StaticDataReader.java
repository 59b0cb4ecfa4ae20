/*
 * Reads the static field data of a class. With context limit 21 or more it is preceded by an int
 * byte count, which is checked against the summed field sizes before decoding. On a mismatch the
 * bytes are skipped and one null slot is added per static field. Older limits fall back to the
 * base class.
 */
package com.zendeno.core.readers;

import com.zendeno.core.data.FieldInfo;
import com.zendeno.core.data2.AbstractHeapReader;
import com.zendeno.core.data2.records.StaticReaderBase;

import java.io.IOException;

public class StaticDataReader extends StaticReaderBase 
{

    protected void readStaticFields() throws IOException {
        if(reader.getContext().getLimit() >= 21)
        {
            int staticBytes = reader.readInt();
            int total = 0;
            for(int i = 0; i < resolveClassDesc().getStaticFields().size(); i++)
            {
                FieldInfo field = (FieldInfo)resolveClassDesc().getStaticFields().get(i);
                // Only object fields are stored unless the class is selected, so only those sizes
                // are counted.
                if(selected || field.isObjectType())
                    total += field.getValueSize(reader.getWordSize());
            }
            // With two object fields, word size 8 and the class unselected, total is 16, and a
            // count of 16 lets the base class read the values.
            if(total == staticBytes)
            {
                super.readStaticFields();
            } else
            {
                if(AbstractHeapReader.debugHeapDump)
                    System.err.println("Skipping static data of " + resolveClassDesc().getName());
                reader.skipBytes(staticBytes);
                for(int i = 0; i < resolveClassDesc().getStaticFields().size(); i++)
                    references.add(null);
            }
        } else
        {
            super.readStaticFields();
        }
    }

    protected void skipStaticFields() throws IOException {
        if(reader.getContext().getLimit() >= 21)
        {
            // The byte count lets skipping jump the whole block without decoding any field.
            int staticBytes = reader.readInt();
            reader.skipBytes(staticBytes);
        } else
        {
            super.skipStaticFields();
        }
    }
}
