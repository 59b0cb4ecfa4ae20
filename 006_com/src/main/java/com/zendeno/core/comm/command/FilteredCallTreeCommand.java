/*
 * Call-tree request that sends no call-node data and appends a mode boolean and two flags after
 * the base fields.
 */
package com.zendeno.core.comm.command;

import com.zendeno.agent.serial.DataWriter;
import com.zendeno.core.model.CallNode2;

import java.io.IOException;
import java.util.Set;

public class FilteredCallTreeCommand extends CallTreeCommand {

    private CallingClassFilterMode mode;
    private boolean primaryFlag;
    private boolean secondaryFlag;

    public FilteredCallTreeCommand(boolean enabled, GroupingType sessionKey, Set classIds,
            CallNode2 filter, ThreadState threadState, CallingClassFilterMode mode,
            boolean primaryFlag, boolean secondaryFlag) {
        super(enabled, sessionKey, classIds, filter, null, threadState);
        this.mode = mode;
        this.primaryFlag = primaryFlag;
        this.secondaryFlag = secondaryFlag;
    }

    @Override
    public void write(DataWriter writer, int messageLength) throws IOException {
        super.write(writer, messageLength);
        // True only for ADD_FILTERED_CLASSES_TO_CALLING_CLASS; it is followed by primaryFlag and
        // then secondaryFlag in that fixed order.
        writer.writeBoolean(mode == CallingClassFilterMode.ADD_FILTERED_CLASSES_TO_CALLING_CLASS);
        writer.writeBoolean(primaryFlag);
        writer.writeBoolean(secondaryFlag);
    }
}
