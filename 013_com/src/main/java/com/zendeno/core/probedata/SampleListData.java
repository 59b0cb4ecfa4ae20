/*
 * Reads a flag-terminated stream of timed samples into a list that callers get directly. Each
 * sample holds a timestamp, a call count, a self time and a total time. A display label can be
 * attached to a sample after reading. The data counts as both aggregated and timed.
 */
package com.zendeno.core.probedata;

import com.zendeno.agent.io.AgentDataInput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SampleListData extends ProbeData
{
    private final ArrayList<Sample> samples = new ArrayList<Sample>();

    public List<Sample> getSamples()
    {
        return samples;
    }

    @Override
    public void readFrom(AgentDataInput in, int version) throws IOException
    {
        // Each true flag comes before one sample, and a false flag ends the list.
        while (in.readBoolean())
        {
            samples.add(new Sample(in));
        }
    }

    @Override
    public boolean isAggregated()
    {
        return true;
    }

    @Override
    public boolean isTimed()
    {
        return true;
    }

    public static class Sample
    {
        private final long timestamp;
        private final long calls;
        private final long selfTime;
        private final long totalTime;

        /**
         * Not read from the stream; it stays null until setLabel is called.
         */
        private String label;

        /**
         * Reads the timestamp with readTimestamp and the three counters as plain longs. This order
         * has to match the stream exactly, or every later sample is misread.
         */
        public Sample(AgentDataInput in) throws IOException
        {
            timestamp = in.readTimestamp();
            calls = in.readLong();
            selfTime = in.readLong();
            totalTime = in.readLong();
        }

        public long getTimestamp()
        {
            return timestamp;
        }

        public long getCalls()
        {
            return calls;
        }

        public long getSelfTime()
        {
            return selfTime;
        }

        public long getTotalTime()
        {
            return totalTime;
        }

        public String getLabel()
        {
            return label;
        }

        public void setLabel(String label)
        {
            this.label = label;
        }
    }
}
