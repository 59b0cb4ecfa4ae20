/*
 * Pairs a name with an accumulated count, filled either by the constructor plus add calls or by
 * read from an agent stream. Instances sort by count through compareTo, which delegates to
 * compareCount.
 */
package com.zendeno.core.calltree;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.AgentSerializable;

import java.io.IOException;

public class CountedName implements AgentSerializable, Comparable
{
    private String name;
    private int count;

    public CountedName()
    {
    }

    public CountedName(String name)
    {
        this.name = name;
    }

    /**
     * Adds n to the running count, which starts at 0 for constructed instances; for example add(3)
     * then add(4) gives 7.
     */
    public void add(int n)
    {
        count += n;
    }

    /**
     * The sign of count minus the other count orders entries ascending by count: counts 5 and 2
     * give 3, so this one sorts after.
     */
    public int compareCount(CountedName ext)
    {
        return count - ext.getCount();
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
    public void read(AgentDataInput in, int version) throws IOException
    {
        name = in.readUTF();
        count = in.readInt();
    }

    @Override
    public void write(AgentDataOutput out, int version) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString()
    {
        return name + '=' + count;
    }

    @Override
    public int compareTo(Object other)
    {
        // The cast throws ClassCastException for anything that is not a CountedName.
        return compareCount((CountedName) other);
    }
}
