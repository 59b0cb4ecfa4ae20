/*
 * Thread column labelled Previous Owner Thread that takes its thread id from the event's
 * getOwningThreadId.
 */
package com.zendeno.frontend.monitorhistory.column;

import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.FrontendContext;

public class PreviousOwnerThreadColumn extends ThreadColumn {
    public PreviousOwnerThreadColumn(FrontendContext model) {
        super("Previous Owner Thread", model);
    }

    @Override
    protected long getThreadId(ProfileEvent event) {
        return event.getOwningThreadId();
    }
}
