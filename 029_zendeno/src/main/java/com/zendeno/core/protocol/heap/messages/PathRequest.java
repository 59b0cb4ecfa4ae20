package com.zendeno.core.protocol.heap.messages;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfileSerializable;

import java.io.IOException;

/**
 * Asks for a shortest reference path between two heap items. The enabled directions are tried in
 * turn, first to second, second to first, then undirected, until one finds a path.
 */
public class PathRequest implements ProfileSerializable {
    private long firstId;
    private long secondId;
    private boolean firstToSecond;
    private boolean secondToFirst;
    private boolean undirected;
    private boolean allowWeakRefs;
    private boolean useClassRefs;

    public PathRequest(long firstId, long secondId, boolean firstToSecond, boolean secondToFirst, boolean undirected,
                       boolean allowWeakRefs, boolean useClassRefs) {
        this.firstId = firstId;
        this.secondId = secondId;
        this.firstToSecond = firstToSecond;
        this.secondToFirst = secondToFirst;
        this.undirected = undirected;
        this.allowWeakRefs = allowWeakRefs;
        this.useClassRefs = useClassRefs;
    }

    public long getFirstId() {
        return firstId;
    }

    public long getSecondId() {
        return secondId;
    }

    public boolean isFirstToSecond() {
        return firstToSecond;
    }

    public boolean isSecondToFirst() {
        return secondToFirst;
    }

    public boolean isUndirected() {
        return undirected;
    }

    public boolean isAllowWeakRefs() {
        return allowWeakRefs;
    }

    public boolean isUseClassRefs() {
        return useClassRefs;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        firstId = in.readId();
        secondId = in.readId();
        firstToSecond = in.readBoolean();
        secondToFirst = in.readBoolean();
        undirected = in.readBoolean();
        allowWeakRefs = in.readBoolean();
        useClassRefs = in.readBoolean();
    }

    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        out.writeId(firstId);
        out.writeId(secondId);
        out.writeBoolean(firstToSecond);
        out.writeBoolean(secondToFirst);
        out.writeBoolean(undirected);
        out.writeBoolean(allowWeakRefs);
        out.writeBoolean(useClassRefs);
    }
}
