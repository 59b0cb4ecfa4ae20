/*
 * Extends the base request with no call-node data, which the base therefore writes as a zero
 * count, and appends two booleans.
 */
package com.zendeno.core.comm.command;

import com.zendeno.agent.serial.DataWriter;
import com.zendeno.core.model.CallNode2;

import java.io.IOException;

public class CallingClassCommand extends AbstractRequest2 {

    private CallingClassFilterMode mode;
    private boolean extraFlag;

    public CallingClassCommand(boolean enabled, GroupingType sessionKey, LivenessMode liveness, CallNode2 types,
            boolean limitSamples, ClassFilter filter, CallingClassFilterMode mode, boolean extraFlag) {
        super(enabled, sessionKey, liveness, types, null, limitSamples, filter);
        this.mode = mode;
        this.extraFlag = extraFlag;
    }

    @Override
    public void write(DataWriter writer, int messageLength) throws IOException {
        super.write(writer, messageLength);
        // True only for ADD_FILTERED_CLASSES_TO_CALLING_CLASS; FILTERED_CLASSES_SEPARATELY and a
        // null mode both send false.
        writer.writeBoolean(mode == CallingClassFilterMode.ADD_FILTERED_CLASSES_TO_CALLING_CLASS);
        writer.writeBoolean(extraFlag);
    }
}
