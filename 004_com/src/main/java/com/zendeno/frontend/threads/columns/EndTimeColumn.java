/*
 * Column that shows when each thread ended, as a timestamp, through the shared timed-column model.
 */
package com.zendeno.frontend.threads.columns;

import com.zendeno.core.heap.ThreadInfo2;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.threaddump.ThreadTableView;

public class EndTimeColumn extends TimedThreadColumn {
    public EndTimeColumn(ThreadTableView threadView) {
        super(FrontendMessages.getMessage("end.time.column"), threadView);
    }

    @Override
    protected boolean isDefaultSortDescending() {
        // Ascending by default; among the timed columns here, only StartTimeColumn defaults to
        // descending.
        return false;
    }

    @Override
    protected boolean isTimestamp() {
        return true;
    }

    @Override
    public Object getValue(ThreadInfo2 threadInfo) {
        // StatusColumn reads this same value and treats a negative one as a thread that is still
        // alive.
        return threadInfo.getThreadEndTime();
    }
}
