/*
 * Serializes a single boolean for sending. Its read always throws UnsupportedOperationException,
 * so it can only be written, never read back.
 */
package com.zendeno.core.b.mbean;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfileSerializable;

import java.io.IOException;

public class BooleanPayload implements ProfileSerializable {
    boolean value;

    public BooleanPayload(final boolean value) {
        this.value = value;
    }

    @Override
    public void write(final AgentDataOutput dataOutput, int agentVersion) throws IOException {
        // The same single boolean is written whatever agentVersion is passed.
        dataOutput.writeBoolean(value);
    }

    @Override
    public void read(final DataReader dataReader, int agentVersion) throws IOException {
        throw new UnsupportedOperationException();
    }
}
