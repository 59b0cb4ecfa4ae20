package com.zendeno.core.comm.messages;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.comm.message.ThreadState;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.heap2.ThreadRecord;
import com.zendeno.core.messages.GroupingMode;
import com.zendeno.core.messages.ProbeSequence;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * Asks for the call tree of the selected threads. A limited request caps the tree at 10000 nodes,
 * otherwise the limit is 0, which means no limit.
 */
public class CallTreeRequest extends ThreadTreeRequest {

    private final String filter;
    private final List<FrameLocation> samples;
    private final int limit;

    public CallTreeRequest(GroupingMode aggregation, String filter, Set<ThreadRecord> threads, List<FrameLocation> value, List<FrameLocation> samples, ThreadState threadState, boolean limited) {
        super(aggregation, threads, value, threadState);
        this.filter = filter;
        this.samples = samples;
        this.limit = limited ? 10000 : 0;
    }

    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        super.write(out, version);
        ProbeSequence.writeFrameList(samples, out, version);
        out.writeUTF(filter == null ? "" : filter);
        out.writeInt(limit);
    }
}
