package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * CPU recording update sent by the agent: after the base fields, the method ids it reports for the
 * CPU view to offer as ignored methods (each id preceded by true, false ends the list), then
 * whether CPU recording is on, whether the change is to be announced to the recording action's
 * listeners, and whether this is the final update of the recording (three booleans).
 */
public class StackData extends UpdateResponse {
    private List threadIds = new ArrayList();
    private boolean cpuState;
    private boolean cpuInfo;
    private boolean finalUpdate;

    public List getThreadIds() {
        return threadIds;
    }

    public boolean getCpuState() {
        return cpuState;
    }

    public boolean getCpuInfo() {
        return cpuInfo;
    }

    public boolean isFinal() {
        return finalUpdate;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        super.read(in, version);
        while (in.readBoolean()) {
            threadIds.add(Long.valueOf(in.readId()));
        }
        cpuState = in.readBoolean();
        cpuInfo = in.readBoolean();
        finalUpdate = in.readBoolean();
    }
}
