/*
 * Column that shows each thread's CPU time through the shared timed-column model.
 */
package com.zendeno.frontend.threads.columns;

import com.zendeno.core.heap.ThreadInfo2;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.threaddump.ThreadTableView;

public class CpuTimeColumn extends TimedThreadColumn {
    public CpuTimeColumn(ThreadTableView threadView) {
        super(FrontendMessages.getMessage("cpu.time.column"), threadView);
    }

    @Override
    protected boolean isDefaultSortDescending() {
        // Passed to ThreadTimeModel as the default-descending flag; EndTimeColumn also passes
        // false, while StartTimeColumn passes true.
        return false;
    }

    @Override
    protected boolean isTimestamp() {
        // CPU time is an amount of time rather than a point in time, so false is passed as the
        // timestamp flag.
        return false;
    }

    @Override
    public Object getValue(ThreadInfo2 threadInfo) {
        return threadInfo.getThreadCPUTime();
    }
}
