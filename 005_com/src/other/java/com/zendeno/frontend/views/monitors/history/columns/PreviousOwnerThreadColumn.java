/*
 * Thread column headed by the previous-owner message; its id comes from readValue and is
 * formatted, sized and typed by AbstractThreadColumn.
 */
package com.zendeno.frontend.views.monitors.history.columns;

import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.monitors.MonitorMessages;

public class PreviousOwnerThreadColumn extends AbstractThreadColumn {
    public PreviousOwnerThreadColumn(FrontendContext session) {
        super(MonitorMessages.getMessage("previous.owner.thread.column"), session);
    }

    @Override
    protected long readValue(ProfileEvent event) {
        return event.getOwningThreadId();
    }
}
