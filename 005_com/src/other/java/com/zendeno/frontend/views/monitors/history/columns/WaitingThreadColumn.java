/*
 * Thread column for the waiting thread of each event; it replaces the base thread description with
 * one that also takes the event into account.
 */
package com.zendeno.frontend.views.monitors.history.columns;

import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.monitors.MonitorDescriptions;
import com.zendeno.frontend.monitors.MonitorMessages;

public class WaitingThreadColumn extends AbstractThreadColumn {
    public WaitingThreadColumn(FrontendContext session) {
        super(MonitorMessages.getMessage("waiting.thread.column"), session);
    }

    @Override
    protected long readValue(ProfileEvent event) {
        return event.getWaitingThreadId();
    }

    /**
     * Uses describeWaitingThread, which also receives the whole event. The session is reached
     * through getSession because the base class field is private.
     */
    @Override
    public String formatValue(ProfileEvent event) {
        long threadId = this.readValue(event);
        return MonitorDescriptions.describeWaitingThread(this.getSession().getNameResolver(), threadId, true, event);
    }

    @Override
    public Object getValue(ProfileEvent row) {
        return this.formatValue((ProfileEvent)row);
    }
}
