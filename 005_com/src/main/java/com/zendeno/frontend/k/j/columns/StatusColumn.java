/*
 * Column that shows each thread's status through a colour renderer. Threads with a non-negative
 * end time show as DEAD, and the rest get their status from the table's status provider.
 * Comparisons rank two records by their status priority, with a null status ranking as zero.
 */
package com.zendeno.frontend.k.j.columns;

import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.model.ThreadStatus2;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.timeline.renderers.ColorRenderer;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.threaddump.ThreadMonitorView;
import com.zendeno.frontend.threaddump.ThreadStatusProvider;

public class StatusColumn extends ThreadColumn {
    public StatusColumn(ThreadMonitorView table) {
        super(FrontendMessages.getMessage("status.column"), table);
    }

    @Override
    public Object getValue(ThreadRecord threadRecord) {
        ThreadStatus2 status;
        // A negative end time marks a thread that has not ended: for example, end time -1 asks the
        // provider, while end time 5000 yields DEAD without asking.
        if (threadRecord.getThreadEndTime() < 0) {
            // The cast throws ClassCastException unless the table's status provider is a
            // ThreadStatusProvider.
            status = ((ThreadStatusProvider)getTable().getStatusProvider()).resolveStatus(threadRecord);
        } else {
            status = ThreadStatus2.DEAD;
        }
        return status;
    }

    @Override
    public ColumnType getType() {
        return ColumnType.CUSTOM;
    }

    @Override
    protected SearchCellRenderer createDefaultRenderer() {
        return new ColorRenderer();
    }

    @Override
    public int getPreferredWidth() {
        // Width 80, against 75 for the timed columns.
        return 80;
    }

    @Override
    protected int getAlignment() {
        return 2;
    }

    @Override
    public int compare(ThreadRecord o1, ThreadRecord o2) {
        ThreadStatus2 status1, status2;
        status1 = ((ThreadStatusProvider)getTable().getStatusProvider()).resolveStatus(o1);
        status2 = ((ThreadStatusProvider)getTable().getStatusProvider()).resolveStatus(o2);
        // Orders by priority difference: priorities 3 and 1 give 2, so o1 sorts after o2. Unlike
        // getValue, this asks the provider for every record regardless of end time.
        return getStatusOrder(status1) - getStatusOrder(status2);
    }

    private int getStatusOrder(ThreadStatus2 status) {
        // A null status ranks as priority 0.
        if (status == null) {
            return 0;
        }
        return status.getPriority2();
    }
}
