/*
 * Extends the base profiling request with a sample interval, written as a trailing int. The
 * constructors cover different query shapes: a full one with ids, root and root methods, one
 * bounded by a result count, and one tied to a counter method. The last two use ThreadStatus2.ALL
 * and pass no ids or roots.
 */
package com.zendeno.core.recording;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.calltree.MethodInfo2;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public class SampledRequest extends BaseProfileRequest<SampledRequest> {
    private int sampleInterval = 0;

    public SampledRequest(AggregationLevel context, List<ObjectLocation> filters, Set<Long> ids, CallTreeNode root,
                          List<CallTreeNode> rootMethods, ThreadStatus2 threadScope, boolean sampled) {
        // A true sampled flag becomes an interval of 10000, and false becomes 0.
        this(context, filters, ids, root, rootMethods, threadScope, sampled ? 10000 : 0);
    }

    public SampledRequest(AggregationLevel context, List<ObjectLocation> filters, Set<Long> ids, CallTreeNode root,
                          List<CallTreeNode> rootMethods, ThreadStatus2 threadScope, int sampleInterval) {
        super(context, ids, root, rootMethods, threadScope, filters);
        this.sampleInterval = sampleInterval;
    }

    /**
     * Only this constructor and the next one set the inherited limit or counter, and
     * sampleInterval stays 0 in both.
     */
    public SampledRequest(AggregationLevel context, List<ObjectLocation> filters, int limit) {
        super(context, null, null, null, ThreadStatus2.ALL, filters);
        this.limit = limit;
    }

    public SampledRequest(AggregationLevel context, List<ObjectLocation> filters, MethodInfo2 counter) {
        super(context, null, null, null, ThreadStatus2.ALL, filters);
        this.counter = counter;
    }

    @Override
    public void write(AgentDataOutput out, int protocolVersion) throws IOException {
        super.write(out, protocolVersion);
        out.writeInt(sampleInterval);
    }
}
