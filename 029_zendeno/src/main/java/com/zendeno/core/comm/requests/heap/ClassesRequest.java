package com.zendeno.core.comm.requests.heap;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.AgentDataOutput;

import java.io.IOException;

/**
 * Asks for the class statistics of the set at the index; with retained, retained sizes as well.
 */
public class ClassesRequest extends DataSetRequest {
    private boolean retained;

    public ClassesRequest(int setIndex, boolean retained) {
        super(setIndex);
        this.retained = retained;
    }

    public boolean isRetained() {
        return retained;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        super.read(in, version);
        retained = in.readBoolean();
    }

    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        super.write(out, version);
        out.writeBoolean(retained);
    }
}
