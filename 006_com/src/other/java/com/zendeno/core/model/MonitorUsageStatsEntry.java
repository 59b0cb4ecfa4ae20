/*
 * Decodes one row of per-monitor usage statistics: name, contention count, total wait, waiting
 * count and maximum wait. isUnused flags rows that have neither contentions nor waiters.
 */
package com.zendeno.core.model;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;

import java.io.IOException;

public class MonitorUsageStatsEntry implements Message
{
    private String name;
    private int contentions;
    private long totalWait;
    private int waiting;
    private long maxWait;

    public String getName()
    {
        return name;
    }

    public int getContentions()
    {
        return contentions;
    }

    public long getTotalWait()
    {
        return totalWait;
    }

    public int getWaiting()
    {
        return waiting;
    }

    public long getMaxWait()
    {
        return maxWait;
    }

    public void read(DataReader reader, int clientVersionNumber) throws IOException
    {
        name = reader.readUTF();
        contentions = reader.readInt();
        totalWait = reader.readLong();
        waiting = reader.readInt();
        maxWait = reader.readLong();
        // Three trailing fields, an int and two longs, are read only to keep the stream aligned
        // and are then dropped.
        reader.readInt();
        reader.readLong();
        reader.readLong();
    }

    public void write(DataWriter writer, int clientVersionNumber) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public String toString()
    {
        return "MonitorUsageStatsEntry (" + name + ")";
    }

    public boolean isUnused()
    {
        // Wait times play no part here; only the two counts decide.
        return contentions == 0 && waiting == 0;
    }
}
