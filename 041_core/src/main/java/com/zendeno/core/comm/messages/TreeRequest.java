package com.zendeno.core.comm.messages;

import com.zendeno.core.model.ProfilingValueImpl;
import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.comm.CommandWriter;
import com.zendeno.core.comm.Request;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * Shared prefix for the thread-based tree and hotspot requests; subclasses append their own fields
 * after super.writeTo.
 */
public abstract class TreeRequest implements Request {

    private boolean includeAll;
    private AggregationCodec aggregation;
    private Set<Long> ids;
    private ProfilingValueImpl value;
    private List<ProfilingValueImpl.Sample> samples;
    private ThreadStatusCodec threadStatus;

    public TreeRequest(boolean includeAll, AggregationCodec aggregation, Set<Long> ids, ProfilingValueImpl value, List<ProfilingValueImpl.Sample> samples, ThreadStatusCodec threadStatus) {
        this.includeAll = includeAll;
        this.aggregation = aggregation;
        this.ids = ids;
        this.value = value;
        this.samples = samples;
        this.threadStatus = threadStatus;
    }

    public void readFrom(CommandReader in) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Wire order: includeAll, aggregation id, thread ids, value, samples, thread status id.
     */
    public void writeTo(CommandWriter out) throws IOException {
        out.writeBoolean(this.includeAll);
        out.writeInt(this.aggregation.getId());

        if (this.ids == null) {
            out.writeShort(0);
        } else {
            out.writeShort(this.ids.size());
            for (Long id : this.ids) {
                out.writeId(id);
            }
        }

        if (this.value == null) {
            out.writeByte(0);
        } else {
            value.writeTo(out);
        }

        if (this.samples == null) {
            out.writeShort(0);
        } else {
            out.writeShort(this.samples.size());
            for (ProfilingValueImpl.Sample sample : this.samples) {
                sample.writeTo(out);
            }
        }

        out.writeInt(this.threadStatus.getId());
    }
}
