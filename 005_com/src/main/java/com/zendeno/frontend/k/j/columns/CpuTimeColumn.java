/*
 * Timed column showing each thread record's CPU time, with a localized header and an HTML tooltip
 * explaining when estimated CPU times appear. Its value is rendered as a relative amount, not as
 * an absolute point in time.
 */
package com.zendeno.frontend.k.j.columns;

import com.zendeno.core.model.ThreadRecord;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.threaddump.ThreadMonitorView;

public class CpuTimeColumn extends TimedThreadColumn {
    public CpuTimeColumn(ThreadMonitorView table) {
        super(FrontendMessages.getMessage("cpu.time.column"), table);
        // The second argument supplies the HTML explanation text; &#160; is a non-breaking space,
        // so "100 ms" stays together on one line.
        setDescription(FrontendMessages.getHtml("cpu.time.column",
                "This column is shown because you use instrumentation and have activated the estimated " +
                "CPU times measurement in the profiling settings.<p>Estimated CPU times are typically " +
                "provided with a 100&#160;ms resolution and are also used to scale the \"Runnable\" times " +
                "in call trees that are otherwise elapsed times.</p><p>Estimated CPU times are not available " +
                "when sampling is used or for virtual threads.</p>"));
    }

    @Override
    protected boolean isSortDescending() {
        return false;
    }

    @Override
    protected boolean isAbsolute() {
        // Passed to the TimeRenderer as its absolute flag; unlike the start and end time columns,
        // a CPU time is not a point on the timeline.
        return false;
    }

    @Override
    public Object getValue(ThreadRecord threadRecord) {
        return threadRecord.getThreadCPUTime();
    }
}
