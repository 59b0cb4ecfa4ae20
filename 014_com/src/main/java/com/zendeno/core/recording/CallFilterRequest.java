/*
 * Serializes a call filter query as a limit, a depth and a list of object locations, in that
 * order. The static writeEntries is also used by BaseProfileRequest to append its filter list, so
 * both messages share the same layout of a count followed by the entries.
 */
package com.zendeno.core.recording;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.AgentSerializable;
import com.zendeno.core.model.ObjectLocation;

import java.io.IOException;
import java.util.List;

public class CallFilterRequest implements AgentSerializable {
    private List<ObjectLocation> entries;
    /**
     * limit stores the constructor's count after a zero count has been replaced by the default;
     * depth is passed through unchanged.
     */
    private int limit, depth;
    private static final int DEFAULT_COUNT = 12345;

    public CallFilterRequest(List<ObjectLocation> entries, int depth, int count) {
        this.entries = entries;
        // a count of 0 falls back to the default
        if (count == 0) count = DEFAULT_COUNT;
        this.limit = count;
        this.depth = depth;
    }

    @Override
    public void read(AgentDataInput in, int protocolVersion) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(AgentDataOutput out, int protocolVersion) throws IOException {
        out.writeInt(limit);
        out.writeInt(depth);
        writeEntries(entries, out, protocolVersion);
    }

    /**
     * A null list writes a count of 0, which on the wire cannot be told apart from an empty list.
     */
    public static void writeEntries(List<ObjectLocation> entries, AgentDataOutput out, int protocolVersion) throws IOException {
        if (entries == null) {
            out.writeShort(0);
        } else {
            out.writeShort(entries.size());
            for (ObjectLocation entry : entries) entry.write(out, protocolVersion);
        }
    }
}
