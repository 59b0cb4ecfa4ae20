/*
 * Filtered request for the allocation tree that appends a paging limit and offset to the shared
 * filter fields.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.commands.ObjectLiveness;
import com.zendeno.core.model.ProfilingValueImpl;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;
import java.util.List;

public class AllocationTreeRequest extends FilteredRequest {

    private int limit;
    private int offset;

    public AllocationTreeRequest(boolean includeAll, AggregationCodec aggregation, ObjectLiveness liveness, ProfilingValueImpl value, List<ProfilingValueImpl.Sample> samples, boolean deep, ClassFilter filter, int offset, int limit) {
        super(includeAll, aggregation, liveness, value, samples, deep, filter);
        this.limit = limit;
        this.offset = offset;
    }

    // a limited request uses a limit of 10000, otherwise 0
    public AllocationTreeRequest(boolean includeAll, AggregationCodec aggregation, ObjectLiveness liveness, ProfilingValueImpl value, List<ProfilingValueImpl.Sample> samples, boolean deep, ClassFilter filter, boolean limited) {
        // The offset is 0 in both cases, so limited=true gives offset 0 and limit 10000, and
        // limited=false gives offset 0 and limit 0.
        this(includeAll, aggregation, liveness, value, samples, deep, filter, 0, limited ? 10000 : 0);
    }

    @Override
    public void writeTo(CommandWriter out) throws IOException {
        super.writeTo(out);
        // On the wire the limit goes before the offset, the reverse of their order in the full
        // constructor, so a reader must take limit first.
        out.writeInt(this.limit);
        out.writeInt(this.offset);
    }

}
