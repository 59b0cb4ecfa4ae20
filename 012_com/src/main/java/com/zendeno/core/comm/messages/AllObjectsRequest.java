package com.zendeno.core.comm.messages;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfileSerializable;

import java.io.IOException;

/**
 * Asks the agent for the class counts of all objects on the heap; the flag says whether array
 * classes are included.
 */
public class AllObjectsRequest implements ProfileSerializable {

    private final boolean includeArrays;

    public AllObjectsRequest(boolean includeArrays) {
        this.includeArrays = includeArrays;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        out.writeBoolean(includeArrays);
    }
}
