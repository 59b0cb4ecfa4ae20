/*
 * Counts heap items and sums their shallow sizes, optionally only for items whose object id is in
 * a set created by StoreFactory on first filtered use. The counters are read after the inherited
 * HeapRef fields. resetFilter drops the set so the next filtered call builds a fresh one.
 */
package com.zendeno.core.data;

import com.zendeno.core.util.primitive.sets.LongSetView;
import com.zendeno.core.cache.StoreFactory;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.DataReader;

import java.io.IOException;

public class ItemCounter extends HeapRef
{
    private int        matchCount;
    private long       matchedSize;
    private LongSetView filter;


    public ItemCounter(ReferenceKind type, Long classRef, int slot)
    {
        super(type, classRef, slot);
    }


    public ItemCounter(ReferenceKind type, int slot)
    {
        super(type, slot);
    }


    public ItemCounter()
    {
    }


    public int getMatchCount()
    {
        return matchCount;
    }


    public long getMatchedSize()
    {
        return matchedSize;
    }


    public void accumulate(boolean applyFilter, HeapItemDump o, int maxSetSize)
    {
        // A null item bypasses the filter and is counted with size 0.
        if(applyFilter && o != null)
        {
            // maxSetSize matters only on the call that creates the set.
            if(filter == null)
                filter = StoreFactory.createSet(maxSetSize);
            if(!filter.contains(o.getObjectId()))
                return;
        }
        matchCount++;
        matchedSize += o != null ? o.getShallowSize()
                        : 0L;
    }


    public void resetFilter()
    {
        filter = null;
    }


    public void writeTo(DataWriter out) throws IOException
    {
        super.writeTo(out);
    }


    public void readFrom(DataReader in) throws IOException
    {
        // Expects the two counters right after the inherited fields, while writeTo writes only the
        // inherited fields.
        super.readFrom(in);
        matchCount = in.readInt();
        matchedSize = in.readLong();
    }


    public int hashCode()
    {
        int result = 29 * super.hashCode() + matchCount;
        result = 29 * result + (int)(matchedSize ^ matchedSize >>> 32);
        return result;
    }


    public boolean equals(Object o)
    {
        // Equality is by identity only.
        return o == this;
    }

}
