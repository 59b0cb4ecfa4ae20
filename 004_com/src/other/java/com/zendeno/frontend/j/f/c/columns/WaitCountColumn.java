package com.zendeno.frontend.j.f.c.columns;

import com.zendeno.core.events.MonitorGroup;
import com.zendeno.frontend.FrontendMessages;

/** Represents the count of the number of waits. */
public class WaitCountColumn extends AbstractCountColumn {

    public WaitCountColumn() {
        super(FrontendMessages.getMessage("wait.count.column"));
    }

    /** {@inheritDoc} */
    @Override
    public Object extractValue(MonitorGroup group) {
        // Works like the block count column, but reads the group's wait count.
        return group.getWaitCount();
    }
}
