package com.zendeno.core.comm.messages.allocation;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.comm.messages.ClassFilter;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.messages.GroupingMode;
import com.zendeno.core.messages.LivenessMode;
import com.zendeno.core.recording.HotSpotMode;

import java.io.IOException;
import java.util.List;

/**
 * The allocation hotspots for the chosen classes; the hotspot mode, class recording and filter
 * text go out as for the CPU hotspot request.
 */
public class AllocationHotspotRequest extends FilteredAllocationRequest {

    private final HotSpotMode mode;
    private final boolean recordClasses;
    private final String filter;

    public AllocationHotspotRequest(boolean includeAll, GroupingMode aggregation, LivenessMode liveness,
                                    List<FrameLocation> value, ClassFilter classFilter, HotSpotMode mode,
                                    boolean recordClasses, String filter) {
        super(includeAll, aggregation, liveness, value, classFilter);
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
