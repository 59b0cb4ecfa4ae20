/*
 * Base for probe tracker feeds. Each one reports the probe tracker telemetry type and carries a
 * probe name, which is saved and restored ahead of the base feed data. Subclasses supply their
 * feed type and lines. Buffer updates do nothing here, and auto scaling is off.
 */
package com.zendeno.core.datafeed;

import com.zendeno.core.data.FeedHost;
import com.zendeno.core.source.buffer.ProbeBuffer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class TrackerFeed extends DataFeed
{

    private String name;

    public TrackerFeed(FeedHost feedHost)
    {
        super(feedHost, TelemetryType.PROBE_TRACKER);
    }

    public TrackerFeed(FeedHost feedHost, String name)
    {
        super(feedHost, TelemetryType.PROBE_TRACKER);
        this.name = name;
    }

    public abstract FeedType getType();

    @Override
    protected void updateData(ProbeBuffer buffer)
    {
    }

    protected String getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return name;
    }

    @Override
    protected boolean isAutoScaled()
    {
        return false;
    }

    @Override
    public boolean readFrom(DataInput din, int version) throws IOException
    {
        // A null input returns false without reading anything. Otherwise the name is read first,
        // to match the order used by writeTo.
        if (din == null)
        {
            return false;
        }
        name = din.readUTF();
        return super.readFrom(din, version);
    }

    @Override
    public void writeTo(DataOutput dout) throws IOException
    {
        dout.writeUTF(name);
        super.writeTo(dout);
    }

}
