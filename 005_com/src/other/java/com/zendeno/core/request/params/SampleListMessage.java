/*
 * Collects FlaggedLong samples and optional sample streams into one message. write sends a leading
 * boolean, the int sample count and each sample, then hands the streams to
 * SampleStreams.writeStreams.
 */
package com.zendeno.core.request.params;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.DataCursor;
import com.zendeno.agent.io.ObjectReadable;
import com.zendeno.core.calltree.request.FlaggedLong;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SampleListMessage implements ObjectReadable
{

    private List<FlaggedLong> samples = new ArrayList<>();
    /**
     * Only the file-based constructor sets this; the no-argument constructor leaves it null, and
     * write passes it to writeStreams as it is.
     */
    private List<SampleStreams.StreamSource> stream;

    public SampleListMessage(File dumpFile, String key, String loader) throws IOException
    {
        stream = SampleStreams.openStreams(dumpFile, key, loader);
    }

    public SampleListMessage()
    {
    }

    public void addSample(long id, boolean selected)
    {
        samples.add(new FlaggedLong(id, selected));
    }

    public List<FlaggedLong> getSamples()
    {
        return samples;
    }

    /**
     * Source of the leading boolean in write; subclasses can override it, and here it returns
     * true.
     */
    protected boolean useStream()
    {
        return true;
    }

    @Override
    public void read(AgentEvent event, int version) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(DataCursor out, int version) throws IOException
    {
        // Field order on the wire: boolean, int count, samples, then streams.
        out.writeBoolean(useStream());
        out.writeInt(samples.size());
        for (FlaggedLong sample : samples)
        {
            sample.writeTo(out, version);
        }

        SampleStreams.writeStreams(out, stream);
    }
}
