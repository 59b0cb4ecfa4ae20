/*
 * Enabled call-tree request that appends a threshold and a constant zero int after the base
 * fields.
 */
package com.zendeno.core.comm.command;

import com.zendeno.agent.serial.DataWriter;
import com.zendeno.core.model.CallNode2;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public class ThresholdTreeCommand extends CallTreeCommand {

    private int threshold = 0;

    public ThresholdTreeCommand(GroupingType sessionKey, Set classIds, CallNode2 filter,
            List entries, ThreadState threadState, boolean skipGCIdle) {
        // skipGCIdle true yields threshold 10000, false yields 0.
        this(sessionKey, classIds, filter, entries, threadState, skipGCIdle ? 10000 : 0);
    }

    public ThresholdTreeCommand(GroupingType sessionKey, Set classIds, CallNode2 filter,
            List entries, ThreadState threadState, int threshold) {
        super(true, sessionKey, classIds, filter, entries, threadState);
        this.threshold = threshold;
    }

    /**
     * Only constructor that sets the inherited limit; it covers all thread states with no ids,
     * filter or entries, and threshold stays 0.
     */
    public ThresholdTreeCommand(GroupingType sessionKey, int limit) {
        super(true, sessionKey, null, null, null, ThreadState.ALL);
        this.limit = limit;
    }

    @Override
    public void write(DataWriter writer, int messageLength) throws IOException {
        super.write(writer, messageLength);
        writer.writeInt(threshold);
        // Always 0 whichever constructor was used, filling a fixed slot after the threshold.
        writer.writeInt(0);
    }
}
