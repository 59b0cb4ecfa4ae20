package com.zendeno.core.comm.messages;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.comm.message.ThreadState;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.heap2.ThreadRecord;
import com.zendeno.core.messages.GroupingMode;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Asks for the hotspots of a probe's payloads. With hotspot ids set, the agent also sends the
 * backtraces of those hotspots.
 */
public class PayloadHotspotRequest extends ThreadTreeRequest {

    private final String probeName;
    private final String filter;
    private Collection<Integer> hotspotIds;

    public PayloadHotspotRequest(GroupingMode aggregation, Set<ThreadRecord> threads, ThreadState threadState, String probeName, String filter, Collection<Integer> hotspotIds) {
        super(aggregation, threads, (List<FrameLocation>) null, threadState);
        this.probeName = probeName;
        this.filter = filter;
        this.hotspotIds = hotspotIds;
    }

    public void setHotspotIds(Collection<Integer> hotspotIds) {
        this.hotspotIds = hotspotIds;
    }

    /**
     * A null id collection is encoded the same as an empty one.
     */
    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        super.write(out, version);
        out.writeUTF(probeName == null ? "" : probeName);
        out.writeUTF(filter == null ? "" : filter);
        if (hotspotIds == null) {
            out.writeInt(0);
        } else {
            out.writeInt(hotspotIds.size());
            for (Integer id : hotspotIds) {
                out.writeInt(id);
            }
        }
    }
}
