/*
 * Thread column labelled Owning Thread that takes its thread id from the event's owning thread id.
 */
package com.zendeno.frontend.monitorhistory.column;

import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.FrontendContext;

public class OwningThreadColumn extends ThreadColumn {
    public OwningThreadColumn(FrontendContext model) {
        super("Owning Thread", model);
    }

    @Override
    protected long getThreadId(ProfileEvent event) {
        return event.getOwningThreadId();
    }
}
