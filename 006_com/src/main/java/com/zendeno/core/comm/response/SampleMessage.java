/*
 * Message with a kind code and either a time range or an enabled flag, depending on which
 * constructor built it. Only the kind and the time range are read from the stream. enabled is
 * never read, so a deserialized message reports false.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;

import java.io.IOException;

public class SampleMessage extends ProfilingData {
    private int kind;
    private long startTime;
    private long endTime;
    private boolean enabled;

    public SampleMessage(int kind, long startTime, long endTime)
    {
        this.kind = kind;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public SampleMessage(int kind, boolean enabled)
    {
        this.kind = kind;
        this.enabled = enabled;
    }

    public SampleMessage()
    {
    }

    public int getKind()
    {
        return kind;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public long getEndTime()
    {
        return endTime;
    }

    public boolean getEnabled()
    {
        return enabled;
    }

    public void read(DataReader dataReader, int classVersion) throws IOException
    {
        super.read(dataReader, classVersion);

        // These fields follow the common ones in this order: kind, start time, end time.
        kind = dataReader.readInt();
        startTime = dataReader.readLong();
        endTime = dataReader.readLong();
    }

    public boolean isBlocking()
    {
        return false;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }
}
