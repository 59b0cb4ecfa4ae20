/*
 * Holds one per-class profiling entry read from a stream: a class id, a count and a long total.
 * The total serves as the ProfilingValue value, and comparisons order entries by it from largest
 * to smallest. Writing to a stream is not supported.
 */
package com.zendeno.core.data;

import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.Streamable;
import com.zendeno.core.comm.connection.ServerConnection;

import java.io.IOException;

import net.sf.retrotranslator.runtime.java.lang._Integer;

public class CountedValue implements Streamable, ProfilingValue
{
    /**
     * Boxed and null until readFrom runs; it is the key passed to the connection's descriptor
     * lookup.
     */
    private Integer classId;
    private int     count;
    private long    total;


    /**
     * Field order on the stream is int class id, then int count, then long total.
     */
    public void readFrom(DataReader in) throws IOException
    {
        classId = _Integer.valueOf(in.readInt());
        count = in.readInt();
        total = in.readLong();
    }


    public void writeTo(DataWriter out) throws IOException
    {
        throw new UnsupportedOperationException();
    }


    public Integer getClassId()
    {
        return classId;
    }


    /**
     * The connection must be a ServerConnection, otherwise the cast throws ClassCastException.
     */
    public Descriptor getDescriptor(Connection connection)
    {
        return ((ServerConnection)connection).lookupDescriptor(classId);
    }


    public short getLineNumber()
    {
        return 0;
    }


    public long getValue()
    {
        return getTotal();
    }


    public int getCount()
    {
        return count;
    }


    public long getTotal()
    {
        return total;
    }


    public String toString()
    {
        return new StringBuffer().append(classId).append(": ").append(total).append(", ").append(count).toString();
    }


    public int compareValues(ProfilingValue b)
    {
        long bv = b.getValue();
        // Reversed comparison: with this value 10 and b's value 5 the result is -1, so this entry
        // sorts first.
        return getValue() < bv ? 1
                        : getValue() > bv ? -1 : 0;
    }


    public int compareTo(Object o)
    {
        return compareValues((ProfilingValue)o);
    }

}
