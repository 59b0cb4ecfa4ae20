/*
 * Column that shows when each thread started, as a timestamp, through the shared timed-column
 * model.
 */
package com.zendeno.frontend.threads.columns;

import com.zendeno.core.heap.ThreadInfo2;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.threaddump.ThreadTableView;

public class StartTimeColumn extends TimedThreadColumn {
    public StartTimeColumn(ThreadTableView threadView) {
        super(FrontendMessages.getMessage("start.time.column"), threadView);
    }

    @Override
    protected boolean isDefaultSortDescending() {
        // Passed to ThreadTimeModel as the default-descending flag; the CPU time and end time
        // columns pass false instead.
        return true;
    }

    @Override
    protected boolean isTimestamp() {
        return true;
    }

    @Override
    public Object getValue(ThreadInfo2 threadInfo) {
        return threadInfo.getThreadStartTime();
    }
}
