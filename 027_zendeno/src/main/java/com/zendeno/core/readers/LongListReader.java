/*
 * Reads array records. For object arrays, each element id is preceded by a true boolean and a
 * false ends the list. Other kinds go to the base class, and readLongListData first reads an int
 * shallow size for them.
 */
package com.zendeno.core.readers;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.data2.records.ItemVisitor;
import com.zendeno.core.data2.records.LongReaderBase;
import com.zendeno.core.data.TypeTag;

import java.io.IOException;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class LongListReader extends LongReaderBase 
{

    protected void readBody(DataReader input) throws IOException {
        if(getKind() == TypeTag.OBJECT_ARRAY)
        {
            // Each true flag is followed by one id of the current word size.
            while(reader.readBoolean()) 
                references.add(_Long.valueOf(reader.readSizedValue()));
        } else
        {
            super.readBody(input);
        }
    }

    protected void readLongListData(ItemVisitor visitor, boolean all) throws IOException {
        if(getKind() == TypeTag.OBJECT_ARRAY)
        {
            refsLoaded = false;
            key = reader.getPosition();
            // Without a visitor and with all false, nothing is read and position stays at the
            // first element flag.
            if(visitor != null || all)
                while(reader.readBoolean()) 
                    if(visitor != null)
                        visitor.visitItem(this, reader.readSizedValue(), false);
                    else
                        reader.skipBytes(reader.getWordSize());
        } else
        {
            // A positive value replaces shallowSize; zero or a negative value keeps the existing
            // one.
            int shallow = reader.readInt();
            if(shallow > 0)
                shallowSize = shallow;
            super.readLongListData(visitor, all);
        }
    }

}
