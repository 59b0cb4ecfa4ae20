/*
 * A name with a running count, read from the agent stream and ordered by count.
 */
package com.zendeno.core.model;

import com.zendeno.agent.protocol.AgentEvent;
import com.zendeno.agent.protocol.DataCursor;
import com.zendeno.agent.protocol.ObjectReadable;

import java.io.IOException;

public class NamedCounter implements ObjectReadable, Comparable
{
    private String name;
    private int count;


    public NamedCounter()
    {
        // default ctor
    }


    public NamedCounter(String name)
    {
        this.name = name;
    }


    public void addCount(int count)
    {
        this.count += count;
    }


    public int compareCount(NamedCounter other)
    {
        // Ascending by count: 3 against 5 gives -2, so the smaller count sorts first.
        return count - other.getCount();
    }


    public String getName()
    {
        return name;
    }


    public int getCount()
    {
        return count;
    }


    @Override
    public void readEntry(AgentEvent input, int protocolVersion) throws IOException
    {
        // An entry is the name string followed by an int count; writing entries is not supported.
        name = input.readUTF();
        count = input.readInt();
    }

    @Override
    public void writeEntry(DataCursor buffer, int protocolVersion) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString()
    {
        return name + "=" + count;
    }


    @Override
    public int compareTo(Object o)
    {
        // Any argument that is not a NamedCounter fails the cast.
        return compareCount((NamedCounter)o);
    }
}
