/*
 * Immutable holder of a timestamp, a count and the recursive, complete and truncated flags. All
 * fields are final and set once in the constructor, and the five getters are the only way to read
 * them.
 */
package com.zendeno.core.messages;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.AgentSerializable;

import java.io.IOException;

/**
 * Value holder with a timestamp, a count and three flags. Both read and write throw, so it
 * is never serialized through AgentSerializable.
 */
public class StatusPayload implements AgentSerializable {

    private final long timestamp;
    private final int count;
    private final boolean  recursive;
    private final boolean  complete;
    private final boolean  truncated;

    public StatusPayload(long timestamp, int count, boolean recursive, boolean complete, boolean truncated) {
        this.timestamp = timestamp;
        this.count = count;
        this.recursive = recursive;
        this.complete = complete;
        this.truncated = truncated;
    }

    @Override
    public void read(AgentDataInput input, int z) throws IOException {
        // The class still implements AgentSerializable, so passing it to any generic writer or
        // reader compiles but fails at runtime with UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(AgentDataOutput output, int compressedSampleListVersion) throws IOException {
        throw new UnsupportedOperationException();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getCount() {
        return count;
    }

    public boolean isRecursive() {
        return recursive;
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean isTruncated() {
        return truncated;
    }
}
