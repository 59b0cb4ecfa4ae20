package com.zendeno.core.comm.messages;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfileSerializable;
import com.zendeno.core.comm.message.ThreadState;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.heap2.ThreadRecord;
import com.zendeno.core.messages.GroupingMode;
import com.zendeno.core.messages.ProbeSequence;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * Shared prefix of the thread-based tree and hotspot requests: aggregation, the selected threads
 * (all threads when null), the frames of the node asked about, and the thread state. Subclasses
 * append their own fields after these.
 */
public abstract class ThreadTreeRequest implements ProfileSerializable {

    private final GroupingMode aggregation;
    private final Set<ThreadRecord> threads;
    private final List<FrameLocation> value;
    private final ThreadState threadState;

    protected ThreadTreeRequest(GroupingMode aggregation, Set<ThreadRecord> threads, List<FrameLocation> value, ThreadState threadState) {
        this.aggregation = aggregation;
        this.threads = threads;
        this.value = value;
        this.threadState = threadState;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * A null aggregation is sent as method aggregation and a null state as all states.
     */
    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        out.writeInt(aggregation == null ? GroupingMode.METHOD.getId() : aggregation.getId());
        if (threads == null) {
            out.writeInt(0);
        } else {
            out.writeInt(threads.size());
            for (ThreadRecord thread : threads) {
                out.writeVarLong(thread.getDataVersion());
            }
        }
        ProbeSequence.writeFrameList(value, out, version);
        out.writeInt((threadState == null ? ThreadState.ALL : threadState).getId());
    }
}
