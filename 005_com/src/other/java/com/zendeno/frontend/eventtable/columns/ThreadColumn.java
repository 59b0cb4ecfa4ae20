/*
 * Shows the name of the thread that recorded each event, looked up in the context's thread
 * registry by thread id and shown as a styled string. The lookup runs on every getValue call with
 * its flag fixed to true. The column has priority 3 and a default width of 200.
 */
package com.zendeno.frontend.eventtable.columns;

import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.d.b.grid.ExpandableRow2;
import com.zendeno.frontend.monitors.MonitorDescriptions;
import com.zendeno.frontend.probes2.ProbeMessages;

public class ThreadColumn extends AbstractColumn {
    private FrontendContext context;

    public ThreadColumn(FrontendContext context) {
        super(ProbeMessages.getString("thread.column"));
        this.context = context;
    }

    @Override
    public String getValue(ProbeEvent aProbeEvent) {
        // The context is only read here, so the thread registry it returns is the one current at
        // the time of the read.
        return MonitorDescriptions.getThreadName(context.getThreadRegistry(), aProbeEvent.getThreadId(), true);
    }

    @Override
    public ColumnType getType() {
        return ColumnType.STYLED_STRING;
    }

    @Override
    public int getDefaultWidth() {
        return 200;
    }

    @Override
    protected int getPriority() {
        return 3;
    }

    @Override
    public String getPropertyName(ExpandableRow2 aExpandableRow) {
        return "thread";
    }
}
