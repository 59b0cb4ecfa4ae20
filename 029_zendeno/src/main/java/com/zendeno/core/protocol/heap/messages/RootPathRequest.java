package com.zendeno.core.protocol.heap.messages;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfileSerializable;

import java.io.IOException;

/**
 * Asks for the paths from a heap item to the GC roots: at most maxResults paths (0 for no limit),
 * optionally through class references and weak references, with collection internals collapsed.
 */
public class RootPathRequest implements ProfileSerializable {
    private long start;
    private int maxResults;
    private boolean useClassRefs;
    private boolean allowWeakRefs;
    private boolean collapse;

    public RootPathRequest(long start, int maxResults, boolean useClassRefs, boolean allowWeakRefs, boolean collapse) {
        this.start = start;
        this.maxResults = maxResults;
        this.useClassRefs = useClassRefs;
        this.allowWeakRefs = allowWeakRefs;
        this.collapse = collapse;
    }

    public long getStart() {
        return start;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public boolean isUseClassRefs() {
        return useClassRefs;
    }

    public boolean isAllowWeakRefs() {
        return allowWeakRefs;
    }

    public boolean isCollapse() {
        return collapse;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        start = in.readId();
        maxResults = in.readInt();
        useClassRefs = in.readBoolean();
        allowWeakRefs = in.readBoolean();
        collapse = in.readBoolean();
    }

    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        out.writeId(start);
        out.writeInt(maxResults);
        out.writeBoolean(useClassRefs);
        out.writeBoolean(allowWeakRefs);
        out.writeBoolean(collapse);
    }
}
