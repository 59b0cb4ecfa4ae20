/*
 * Base for responses that read an optional call tree and a sample count after the shared data. A
 * leading byte of 1 means the tree's children follow and are read into startTime. Any other byte
 * means there is no tree. The sample count is read in both cases.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.core.calltree.CallTreeNode;

import java.io.IOException;

public abstract class TimedResponse extends ProfilingData {
    private CallTreeNode startTime = new CallTreeNode(0L, (short) 0);
    private int sampleCount;

    public CallTreeNode getStartTime() {
        return startTime;
    }

    @Override
    public void read(AgentEvent in, int firstSnapshot) throws IOException {
        super.read(in, firstSnapshot);
        if (in.readByte() == 1) {
            startTime.readChildren(in, null);
        }
        sampleCount = in.readInt();
    }

    public int getSampleCount() {
        return sampleCount;
    }
}
