/*
 * Request that appends two int sample bounds after the AbstractRequest2 fields; a boolean
 * constructor derives both bounds from a single switch.
 */
package com.zendeno.core.comm.command;

import com.zendeno.agent.serial.DataWriter;
import com.zendeno.core.model.CallNode2;

import java.io.IOException;
import java.util.List;

public class ThresholdCommand extends AbstractRequest2 {

    private int minSamples;
    private int maxSamples;

    public ThresholdCommand(boolean enabled, GroupingType sessionKey, LivenessMode liveness,
            CallNode2 types, List entries, boolean limitSamples, ClassFilter filter,
            int minSamples, int maxSamples) {
        super(enabled, sessionKey, liveness, types, entries, limitSamples, filter);
        this.minSamples = minSamples;
        this.maxSamples = maxSamples;
    }

    public ThresholdCommand(boolean enabled, GroupingType sessionKey, LivenessMode liveness,
            CallNode2 types, List entries, boolean limitSamples, ClassFilter filter,
            boolean skipGCIdle) {
        // skipGCIdle true gives minSamples 0 and maxSamples 10000; false gives both 0.
        this(enabled, sessionKey, liveness, types, entries, limitSamples, filter, 0, skipGCIdle ? 10000 : 0);
    }

    @Override
    public void write(DataWriter writer, int messageLength) throws IOException {
        super.write(writer, messageLength);
        // maxSamples is written before minSamples, the reverse of the constructor parameter order.
        writer.writeInt(maxSamples);
        writer.writeInt(minSamples);
    }
}
