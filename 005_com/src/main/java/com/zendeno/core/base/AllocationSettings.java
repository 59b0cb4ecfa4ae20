package com.zendeno.core.base;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.DataCursor;
import com.zendeno.agent.io.ObjectReadable;

import java.io.IOException;

/**
 * Allocation recording settings of a session: the sampling factor, where 0 records every
 * allocation and n records every n-th allocated object. Messages carry it as their context and read
 * it after their own fields.
 */
public class AllocationSettings implements ObjectReadable {

    private int samplingFactor;

    public AllocationSettings() {
    }

    public AllocationSettings(int samplingFactor) {
        this.samplingFactor = samplingFactor;
    }

    public int getSamplingFactor() {
        return samplingFactor;
    }

    /**
     * The recording rate is the sampling factor under the name the recording views use; 0 means
     * that all allocations are recorded.
     */
    public int getRecordingRate() {
        return samplingFactor;
    }

    @Override
    public void read(AgentEvent in, int version) throws IOException {
        samplingFactor = in.readInt();
    }

    @Override
    public void write(DataCursor out, int version) throws IOException {
        out.writeInt(samplingFactor);
    }
}
