package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.comm.VmState;

import java.io.IOException;

/**
 * Answer to GET_VM_STATE: after the base fields, the VM state id (int) and the current heap size
 * (long). The connection takes both over when it processes the answer.
 */
public class VmStateResponse extends ProfilingData {
    private VmState vmState = VmState.UNKNOWN;
    private long heapSize;

    public VmState getVmState() {
        return vmState;
    }

    public long getHeapSize() {
        return heapSize;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        super.read(in, version);
        vmState = VmState.fromId(in.readInt());
        heapSize = in.readLong();
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public boolean isBlocking() {
        return false;
    }
}
