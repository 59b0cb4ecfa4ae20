package com.zendeno.frontend.monitorhistory.column;

import com.zendeno.core.locks.LockEvent;
import com.zendeno.frontend.FrontendContext;

/**
 * Shown only in detailed mode.
 */
public class OwningThreadColumn extends ThreadColumn {
    public OwningThreadColumn(FrontendContext model) {
        super("Owning Thread", model);
    }

    @Override
    protected long getThreadId(LockEvent event) {
        return event.getOwnerThreadId();
    }
}
