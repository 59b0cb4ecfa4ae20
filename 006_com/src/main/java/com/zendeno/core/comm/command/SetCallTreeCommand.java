/*
 * Enabled call-tree request with class ids only: no filter, no entries, limit 0.
 */
package com.zendeno.core.comm.command;

import java.util.Set;

public class SetCallTreeCommand extends CallTreeCommand {
    public SetCallTreeCommand(Set classIds, GroupingType sessionKey, ThreadState threadState) {
        super(true, sessionKey, classIds, null, null, threadState);
    }
}
