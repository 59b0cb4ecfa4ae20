/*
 * Holds per-monitor usage statistics read from the stream: a name, a usage count with its total
 * time, and a maximum count with its maximum time. readFrom also consumes the trailing fields so
 * the reader ends past the whole record. Writing throws UnsupportedOperationException.
 */
package com.zendeno.core.data;

import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.Streamable;

import java.io.IOException;

public class MonitorUsageEntry implements Streamable {

    private String name;
    private int usageCount, maxCount;
    private long totalTime, maxTime;

    public String getName() {
        return name;
    }

    public int getUsageCount() {
        return usageCount;
    }
    public long getTotalTime() {
        return totalTime;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public long getMaxTime() {
        return maxTime;
    }


    @Override
    public void readFrom(DataReader dis) throws IOException {
        name = dis.readUTF();
        usageCount = dis.readInt();
        totalTime = dis.readLong();
        maxCount = dis.readInt();
        maxTime = dis.readLong();
        // remaining fields are read but not kept
        dis.readInt();
        // Together with the readInt above, these reads leave the stream positioned at the start of
        // the next record.
        dis.readLong();
        dis.readLong();
    }

    @Override
    public void writeTo(DataWriter dos) throws IOException {
        throw new UnsupportedOperationException();
    }

    public String toString() {
        return "MonitorUsageStatsEntry (" + name + ")";
    }
}
