/*
 * Thread column that reads the event's owning-thread id and leaves the formatting, width and type
 * to AbstractThreadColumn.
 */
package com.zendeno.frontend.views.monitors.history.columns;

import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.monitors.MonitorMessages;

public class OwningThreadColumn extends AbstractThreadColumn {
    public OwningThreadColumn(FrontendContext session) {
        super(MonitorMessages.getMessage("owning.thread.column"), session);
    }

    @Override
    protected long readValue(ProfileEvent event) {
        return event.getOwningThreadId();
    }
}
