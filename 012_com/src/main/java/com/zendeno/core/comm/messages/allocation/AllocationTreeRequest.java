package com.zendeno.core.comm.messages.allocation;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.comm.messages.ClassFilter;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.messages.GroupingMode;
import com.zendeno.core.messages.LivenessMode;
import com.zendeno.core.messages.ProbeSequence;

import java.io.IOException;
import java.util.List;

/**
 * The allocation call tree below the selected node, for the chosen classes; a limited request
 * asks for at most 10000 nodes, otherwise the limit is 0 (no limit).
 */
public class AllocationTreeRequest extends FilteredAllocationRequest {

    private final List<FrameLocation> samples;
    private final boolean limited;
    private final String filter;

    public AllocationTreeRequest(boolean includeAll, GroupingMode aggregation, LivenessMode liveness,
                                 List<FrameLocation> value, List<FrameLocation> samples, ClassFilter classFilter,
                                 boolean limited, String filter) {
        super(includeAll, aggregation, liveness, value, classFilter);
        this.samples = samples;
        this.limited = limited;
        this.filter = filter;
    }

    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        super.write(out, version);
        ProbeSequence.writeFrameList(samples, out, version);
        out.writeInt(limited ? 10000 : 0);
        out.writeUTF(filter == null ? "" : filter);
    }
}
