/*
 * Filtered request for allocation hotspots that adds a sort flag and a grouping flag after the
 * shared filter fields.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.commands.ObjectLiveness;
import com.zendeno.core.model.ProfilingValueImpl;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;

public class AllocationHotspotRequest extends FilteredRequest {

    private boolean sortByCount;
    private boolean groupByClass;

    public AllocationHotspotRequest(boolean includeAll, AggregationCodec aggregation, ObjectLiveness liveness, ProfilingValueImpl value, boolean deep, ClassFilter filter, boolean sortByCount, boolean groupByClass) {
        // Samples are passed as null, which makes FilteredRequest write a sample count of zero.
        super(includeAll, aggregation, liveness, value, null, deep, filter);
        this.sortByCount = sortByCount;
        this.groupByClass = groupByClass;
    }

    @Override
    public void writeTo(CommandWriter out) throws IOException {
        super.writeTo(out);
        // The reader depends on this order: sortByCount comes first, then groupByClass, and both
        // follow every base field.
        out.writeBoolean(this.sortByCount);
        out.writeBoolean(this.groupByClass);
    }

}
