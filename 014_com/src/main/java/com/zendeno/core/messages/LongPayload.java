/*
 * Wrapper around a single long that can only be written: write emits the value as one long, and
 * read throws UnsupportedOperationException, so this class cannot decode it.
 */
package com.zendeno.core.messages;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.AgentSerializable;

import java.io.IOException;

public class LongPayload implements AgentSerializable {

    private long  value;


    public LongPayload(long value) {
        this.value = value;
    }

    @Override
    public void read(AgentDataInput input, int z) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(AgentDataOutput output, int compressedSampleListVersion) throws IOException {
        output.writeLong(value);
    }

    public long getValue() {
        return value;
    }
}
