/*
 * Pairs a name with an int and writes them as a UTF string followed by a four-byte int; reading is
 * unsupported.
 */
package com.zendeno.core.recording;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.AgentSerializable;

import java.io.IOException;

public class NamedIntRequest implements AgentSerializable {
    private int value;
    private String name;

    public NamedIntRequest(String name, int value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public void read(AgentDataInput in, int protocolVersion) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(AgentDataOutput out, int protocolVersion) throws IOException {
        // The name comes before the value, and the reader must consume them in the same order.
        out.writeUTF(name);
        out.writeInt(value);
    }
}
