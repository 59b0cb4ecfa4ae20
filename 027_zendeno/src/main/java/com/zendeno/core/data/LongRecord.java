/*
 * A value record holding a boxed long plus a nesting depth; the depth is read from the stream
 * right after the inherited value fields.
 */
package com.zendeno.core.data;

import com.zendeno.core.comm.DataReader;

import java.io.IOException;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class LongRecord extends ValueHolder
{
    private int depth;


    public LongRecord(long time)
    {
        value = _Long.valueOf(time);
    }


    public LongRecord()
    {
    }


    public int getDepth()
    {
        return depth;
    }


    public void readFrom(DataReader in) throws IOException
    {
        super.readFrom(in);
        depth = in.readInt();
    }

}
