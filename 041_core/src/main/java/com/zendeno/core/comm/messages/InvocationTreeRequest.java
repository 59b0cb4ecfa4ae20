/*
 * Tree request for the invocation tree that appends a paging limit and offset after the tree
 * fields.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.model.ProfilingValueImpl;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public class InvocationTreeRequest extends TreeRequest {

    private int limit;
    private int offset;

    // a limited request uses a limit of 10000, otherwise 0
    public InvocationTreeRequest(boolean includeAll, AggregationCodec aggregation, Set<Long> ids, ProfilingValueImpl value, List<ProfilingValueImpl.Sample> samples, ThreadStatusCodec threadStatus, boolean limited) {
        // The offset is 0 in both cases, so limited=true yields offset 0 and limit 10000.
        this(includeAll, aggregation, ids, value, samples, threadStatus, 0, limited ? 10000 : 0);
    }

    public InvocationTreeRequest(boolean includeAll, AggregationCodec aggregation, Set<Long> ids, ProfilingValueImpl value, List<ProfilingValueImpl.Sample> samples, ThreadStatusCodec threadStatus, int offset, int limit) {
        super(includeAll, aggregation, ids, value, samples, threadStatus);
        this.limit = limit;
        this.offset = offset;
    }

    @Override
    public void writeTo(CommandWriter out) throws IOException {
        super.writeTo(out);
        // Limit goes before offset on the wire, the reverse of their order in the full
        // constructor's parameters.
        out.writeInt(this.limit);
        out.writeInt(this.offset);
    }

}
