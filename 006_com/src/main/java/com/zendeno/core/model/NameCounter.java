/*
 * Pairs a name with a running count, decoded from the agent as a UTF string followed by an int.
 * add raises the count, and ordering is ascending by count.
 */
package com.zendeno.core.model;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;

import java.io.IOException;

public class NameCounter implements Message, Comparable
{
    private String name;

    private int count;


    public NameCounter()
    {

    }

    public NameCounter(String name)
    {
        this.name = name;
    }

    public void add(int number)
    {
        count += number;
    }

    public int compareByCount(NameCounter other)
    {
        // Subtracts counts, so counts 3 and 7 give -4 and the smaller count sorts first.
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

    public void read(DataReader reader, int clientVersionNumber) throws IOException
    {
        name = reader.readUTF();
        count = reader.readInt();
    }

    public void write(DataWriter writer, int clientVersionNumber) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public int compareTo(Object o)
    {
        return compareByCount((NameCounter)o);
    }

    public String toString()
    {
        return name + "=" + count;
    }
}
