/*
 * Describes one edge between two ids, with a long value and an int count, filled only by read from
 * a CommandReader; write always throws, so instances are receive-only, and userData is a
 * caller-owned slot that read never touches.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.comm.CommandArgs;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;

public class CallRecord
    implements CommandArgs
{
    private Long from, to;
    private long value;
    private int count;
    private Object userData;

    public void read( CommandReader commandReader )
        throws IOException
    {
        // Fields are consumed in a fixed order: from id, to id, value, then count, so the incoming
        // stream must match this order.
        from = commandReader.readId();
        to = commandReader.readId();
        value = commandReader.readLong();
        count = commandReader.readInt();
    }

    public void write( CommandWriter commandWriter )
        throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public Long getFrom()
    {
        return from;
    }

    public Long getTo()
    {
        return to;
    }

    public long getValue()
    {
        return value;
    }

    public int getCount()
    {
        return count;
    }

    public Object getUserData()
    {
        return userData;
    }

    public void setUserData( Object userData )
    {
        this.userData = userData;
    }

    public String toString()
    {
        // Example: from 3, to 7, value 120 and count 4 print as "3 -> 7: 120 (4)".
        return from + " -> " + to + ": " + value + " (" + count + ")";
    }
}
