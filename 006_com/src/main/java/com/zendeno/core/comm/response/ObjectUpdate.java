package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;

import java.io.IOException;

/**
 * Recording states of the allocation and monitor recordings sent by the agent: after the base
 * fields, per recording whether it is on and whether the change is to be announced to the
 * recording action's listeners (four booleans: allocation state, allocation info, monitor state,
 * monitor info).
 */
public class ObjectUpdate extends UpdateResponse {
    private boolean allocationState;
    private boolean allocationInfo;
    private boolean monitorState;
    private boolean monitorInfo;

    public boolean getAllocationState() {
        return allocationState;
    }

    public boolean getAllocationInfo() {
        return allocationInfo;
    }

    public boolean getMonitorState() {
        return monitorState;
    }

    public boolean getMonitorInfo() {
        return monitorInfo;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        super.read(in, version);
        allocationState = in.readBoolean();
        allocationInfo = in.readBoolean();
        monitorState = in.readBoolean();
        monitorInfo = in.readBoolean();
    }
}
