package com.zendeno.core.comm.messages;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.comm.message.ThreadState;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.heap2.ThreadRecord;
import com.zendeno.core.messages.GroupingMode;
import com.zendeno.core.recording.HotSpotMode;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * Asks for the CPU hotspots of the selected threads; the mode says whether calls into unprofiled
 * classes are added to the calling class.
 */
public class CpuHotspotRequest extends ThreadTreeRequest {

    private final HotSpotMode mode;
    private final boolean recordClasses;
    private final String filter;

    public CpuHotspotRequest(GroupingMode aggregation, Set<ThreadRecord> threads, List<FrameLocation> value, ThreadState threadState, HotSpotMode mode, boolean recordClasses, String filter) {
        super(aggregation, threads, value, threadState);
        this.mode = mode;
        this.recordClasses = recordClasses;
        this.filter = filter;
    }

    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        super.write(out, version);
        out.writeBoolean(mode == HotSpotMode.ADD_TO_CALLING_CLASS);
        out.writeBoolean(recordClasses);
        out.writeUTF(filter == null ? "" : filter);
    }
}
