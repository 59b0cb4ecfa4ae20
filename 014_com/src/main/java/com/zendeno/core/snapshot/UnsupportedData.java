package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentDataOutput;

import java.io.IOException;

/**
 * Placeholder for data that cannot be written back; write always throws.
 */
public class UnsupportedData extends ProfilingData {
    @Override
    public void write(AgentDataOutput out, int modelVersion) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isTraced() {
        return false;
    }

    @Override
    public boolean isSampled() {
        return false;
    }

}
