/*
 * Thread column labelled Waiting Thread that takes its thread id from the event's waiting thread
 * id.
 */
package com.zendeno.frontend.monitorhistory.column;

import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.FrontendContext;

public class WaitingThreadColumn extends ThreadColumn {
    public WaitingThreadColumn(FrontendContext model) {
        super("Waiting Thread", model);
    }

    @Override
    protected long getThreadId(ProfileEvent event) {
        return event.getWaitingThreadId();
    }
}
