/*
 * Timed column showing when each thread ended, drawn as an absolute time with the descending flag
 * off.
 */
package com.zendeno.frontend.k.j.columns;

import com.zendeno.core.model.ThreadRecord;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.threaddump.ThreadMonitorView;

public class EndTimeColumn extends TimedThreadColumn {
    public EndTimeColumn(ThreadMonitorView table) {
        super(FrontendMessages.getMessage("end.time.column"), table);
    }

    @Override
    protected boolean isSortDescending() {
        return false;
    }

    @Override
    protected boolean isAbsolute() {
        return true;
    }

    @Override
    public Object getValue(ThreadRecord threadRecord) {
        // StatusColumn treats a negative end time as a thread that has not ended, so this value
        // can be negative for such threads.
        return threadRecord.getThreadEndTime();
    }
}
