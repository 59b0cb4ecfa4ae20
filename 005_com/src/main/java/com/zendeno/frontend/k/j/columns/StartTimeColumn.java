/*
 * Timed column showing when each thread started, drawn as an absolute time with the descending
 * flag on.
 */
package com.zendeno.frontend.k.j.columns;

import com.zendeno.core.model.ThreadRecord;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.threaddump.ThreadMonitorView;

public class StartTimeColumn extends TimedThreadColumn {
    public StartTimeColumn(ThreadMonitorView table) {
        super(FrontendMessages.getMessage("start.time.column"), table);
    }

    @Override
    protected boolean isSortDescending() {
        // The only timed column here that passes true as the descending flag to its TimeRenderer.
        return true;
    }

    @Override
    protected boolean isAbsolute() {
        return true;
    }

    @Override
    public Object getValue(ThreadRecord threadRecord) {
        return threadRecord.getThreadStartTime();
    }
}
