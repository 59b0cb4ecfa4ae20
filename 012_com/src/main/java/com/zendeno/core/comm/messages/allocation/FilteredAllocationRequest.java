package com.zendeno.core.comm.messages.allocation;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfileSerializable;
import com.zendeno.core.comm.messages.ClassFilter;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.messages.GroupingMode;
import com.zendeno.core.messages.LivenessMode;
import com.zendeno.core.messages.ProbeSequence;
import com.zendeno.core.model.ClassFilterEntry;

import java.io.IOException;
import java.util.List;

/**
 * Shared prefix of the allocation tree and hotspot requests sent to the native agent; subclasses
 * append their own fields after super.write.
 */
public abstract class FilteredAllocationRequest implements ProfileSerializable {

    private final boolean includeAll;
    private final GroupingMode aggregation;
    private final LivenessMode liveness;
    private final List<FrameLocation> value;
    private final ClassFilter classFilter;

    protected FilteredAllocationRequest(boolean includeAll, GroupingMode aggregation, LivenessMode liveness,
                                List<FrameLocation> value, ClassFilter classFilter) {
        this.includeAll = includeAll;
        this.aggregation = aggregation;
        this.liveness = liveness;
        this.value = value;
        this.classFilter = classFilter;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Wire order: the include flag, the aggregation and liveness ids, the frames of the selected
     * node, then the class filter.
     */
    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        out.writeBoolean(includeAll);
        out.writeInt(aggregation == null ? GroupingMode.METHOD.getId() : aggregation.getId());
        out.writeInt((liveness == null ? LivenessMode.LIVE : liveness).getId());
        ProbeSequence.writeFrameList(value, out, version);
        writeClassFilter(classFilter, out);
    }

    /**
     * The entry count and the entries, then the class name filter text; a disabled or missing
     * filter goes out as zero entries and an empty text.
     */
    static void writeClassFilter(ClassFilter filter, AgentDataOutput out) throws IOException {
        ClassFilterEntry[] entries = (filter != null && filter.isEnabled()) ? filter.getEntries() : null;
        if (entries == null) {
            out.writeInt(0);
        } else {
            out.writeInt(entries.length);
            AgentCommandWriter writer = new AgentCommandWriter(out);
            for (ClassFilterEntry entry : entries) {
                entry.writeTo(writer);
            }
        }
        String name = (filter != null && filter.hasName()) ? filter.getName() : null;
        out.writeUTF(name == null ? "" : name);
    }
}
