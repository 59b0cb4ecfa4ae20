/*
 * Carries per-name monitor usage figures (call count, total and maximum duration, wait count),
 * filled only by read; write always throws UnsupportedOperationException.
 */
package com.zendeno.core.calltree;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.AgentSerializable;

import java.io.IOException;

public class MonitorUsageStatsEntry implements AgentSerializable
{
    private String name;
    private int callCount;
    private long totalDuration;
    private int waitCount;
    private long maxDuration;

    public String getName()
    {
        return name;
    }

    public int getCallCount()
    {
        return callCount;
    }

    public long getTotalDuration()
    {
        return totalDuration;
    }

    public int getWaitCount()
    {
        return waitCount;
    }

    public long getMaxDuration()
    {
        return maxDuration;
    }

    @Override
    public void read(AgentDataInput in, int severity) throws IOException
    {
        name = in.readUTF();
        callCount = in.readInt();
        totalDuration = in.readLong();
        waitCount = in.readInt();
        maxDuration = in.readLong();
        in.readInt();
        in.readLong();
        in.readInt();
        in.readInt();
        in.readInt();
    }

    @Override
    public void write(AgentDataOutput out, int severity) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString()
    {
        return "MonitorUsageStatsEntry (" + name + ")";
    }

    /**
     * True only when both the call count and the wait count are zero; the durations are not
     * checked.
     */
    public boolean isEmpty()
    {
        return callCount == 0 && waitCount == 0;
    }
}
