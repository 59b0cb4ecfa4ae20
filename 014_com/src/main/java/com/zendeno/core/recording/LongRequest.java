/*
 * Wraps a single long and writes it as a variable-length long; reading is unsupported.
 */
package com.zendeno.core.recording;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.AgentSerializable;

import java.io.IOException;

public class LongRequest implements AgentSerializable {
    private long value;

    public LongRequest(long value) {
        this.value = value;
    }

    @Override
    public void read(AgentDataInput in, int protocolVersion) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(AgentDataOutput out, int protocolVersion) throws IOException {
        // No flag or length comes before the value, so the reader must already expect exactly one
        // variable-length long.
        out.writeVarLong(value);
    }
}
