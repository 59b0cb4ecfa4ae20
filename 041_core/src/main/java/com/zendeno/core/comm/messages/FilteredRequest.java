/*
 * Base for allocation requests that writes a shared block of filter settings. Subclasses extend it
 * by calling super.writeTo first and then appending their own fields.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.commands.ObjectLiveness;
import com.zendeno.core.model.ClassFilterEntry;
import com.zendeno.core.model.ProfilingValueImpl;
import com.zendeno.core.comm.Request;
import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;
import java.util.List;

public abstract class FilteredRequest implements Request {

    private boolean includeAll;
    private ProfilingValueImpl value;
    private AggregationCodec aggregation;
    private ObjectLiveness liveness;

    private boolean deep;
    private ClassFilter filter;

    /**
     * Package-private, so other classes in this package can read or replace the list directly.
     */
    List<ProfilingValueImpl.Sample> samples;

    public FilteredRequest(boolean includeAll, AggregationCodec aggregation, ObjectLiveness liveness, ProfilingValueImpl value, List<ProfilingValueImpl.Sample> samples, boolean deep, ClassFilter filter) {
        this.includeAll = includeAll;
        this.aggregation = aggregation;
        this.liveness = liveness;
        this.value = value;
        this.samples = samples;
        this.deep = deep;
        this.filter = filter;
    }

    public void readFrom(CommandReader in) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void writeTo(CommandWriter out) throws IOException {
        out.writeBoolean(this.includeAll);
        // aggregation and liveness must be non-null, since their ids are read without a check.
        out.writeInt(this.aggregation.getId());
        out.writeInt(this.liveness.getId());

        if (this.value == null) {
            // A single zero byte stands for a missing value; otherwise the value writes its own
            // encoding.
            out.writeByte(0);
        } else {
            value.writeTo(out);
        }

        if (this.samples == null) {
            // The count is written as a short, followed by each sample's own encoding.
            out.writeShort(0);
        } else {
            out.writeShort(this.samples.size());
            for (ProfilingValueImpl.Sample sample : this.samples) {
                sample.writeTo(out);
            }
        }

        out.writeBoolean(this.deep);

        // Entries are sent only when a filter exists and is enabled, so a disabled filter sends a
        // count of 0 even if it holds entries.
        ClassFilterEntry[] entries = (this.filter != null && this.filter.isEnabled()) ? this.filter.getEntries() : null;
        if (entries == null) {
            out.writeInt(0);
        } else {
            out.writeInt(entries.length);
            for (ClassFilterEntry cfe : entries) {
                cfe.writeTo(out);
            }
        }

        // The name falls back to "" when there is no filter, when the filter has no name, or when
        // its name is null, so writeUTF always receives a string.
        String name = (this.filter != null && this.filter.hasName()) ? this.filter.getName() : "";
        out.writeUTF(name == null ? "" : name);
    }
}
