/*
 * Totals how often and how long threads blocked on, or waited for, one named monitor. Counts come
 * either from the agent stream through readEntry or from events fed to record.
 */
package com.zendeno.core.model;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.ObjectReadable;

import java.io.IOException;

/**
 * A monitor usage statistics entry
 *
 */
public class MonitorUsageStats implements ObjectReadable
{
    private String name;
    private int blockedCount;
    private long blockedTime;
    private int waitCount;
    private long waitTime;


    public MonitorUsageStats()
    {
        // default ctor
    }


    public MonitorUsageStats(String name)
    {
        this.name = name;
    }


    public String getName()
    {
        return name;
    }


    public int getBlockedCount()
    {
        return blockedCount;
    }


    public long getBlockedTime()
    {
        return blockedTime;
    }


    public int getWaitCount()
    {
        return waitCount;
    }


    public long getWaitTime()
    {
        return waitTime;
    }

    public void record(ProfileEvent event)
    {
        // Only BLOCKED goes to the blocked totals; WAITING, PARKED and any other state count as
        // waits.
        if (event.getState() == EventKind.BLOCKED)
        {
            blockedCount++;
            blockedTime += event.getDuration();
        }
        else
        {
            waitCount++;
            waitTime += event.getDuration();
        }
    }

    @Override
    public void readEntry(DataReader input, int protocolVersion) throws IOException
    {
        // Field order matters: five known fields, then an int, a long and three ints that are read
        // and discarded so the stream ends on the next entry.
        name = input.readUTF();
        blockedCount = input.readInt();
        blockedTime = input.readLong();
        waitCount = input.readInt();
        waitTime = input.readLong();

        // unknown fields
        input.readInt();  // 4
        input.readLong(); // 8
        input.readInt();  // 4
        input.readInt();  // 4
        input.readInt();  // 4
    }


    @Override
    public void writeEntry(AgentDataOutput buffer, int protocolVersion) throws IOException
    {
        throw new UnsupportedOperationException();
    }


    @Override
    public String toString()
    {
        return "MonitorUsageStatsEntry (" + name + ")";
    }

    public boolean isEmpty()
    {
        // Times are not checked; two zero counts mean empty whatever the times hold.
        return blockedCount == 0 && waitCount == 0;
    }
}
