/*
 * Shows each event's thread as a name resolved by ThreadNames from the main window's thread data
 * and the event's thread ID, with true passed as the third argument. The column is string-typed,
 * has a bold header, allows three lines and has a minimum width of 200.
 */
package com.zendeno.frontend.columns;

import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.table.ColumnType;
import com.zendeno.frontend.table.ExpandableValueRow;
import com.zendeno.frontend.views.threads.ThreadNames;

public class ThreadColumn extends ProbeColumn {
    private MainWindow frontend;

    public ThreadColumn(MainWindow frontend) {
        super("Thread");
        this.frontend = frontend;
    }

    @Override
    public String getValue(BaseProbeEvent call) {
        // Nothing is cached; each call looks the name up again from the current thread data.
        String fullThreadName = ThreadNames.getThreadName(frontend.getThreadData(), call.getThreadId(), true);
        return fullThreadName;
    }

    @Override
    protected ColumnType getColumnType() {
        return ColumnType.STRING;
    }

    @Override
    public int getMinWidth() {
        return 200;
    }

    @Override
    protected int getLineCount() {
        return 3;
    }

    @Override
    protected boolean usesBoldHeader() {
        return true;
    }

    @Override
    public String getExportName(ExpandableValueRow row) {
        return "thread";
    }
}
