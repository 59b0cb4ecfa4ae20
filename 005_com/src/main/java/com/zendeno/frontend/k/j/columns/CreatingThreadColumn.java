/*
 * Left-aligned styled-text column that shows a description built by MonitorDescriptions from the
 * owner's thread source and each record, with a placeholder when that description is empty.
 */
package com.zendeno.frontend.k.j.columns;

import com.zendeno.core.model.ThreadRecord;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.monitors.MonitorDescriptions;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.threaddump.ThreadMonitorView;

public class CreatingThreadColumn extends ThreadColumn {
    public CreatingThreadColumn(ThreadMonitorView table) {
        super(FrontendMessages.getMessage("creating.thread.column"), table);
    }

    @Override
    public Object getValue(ThreadRecord threadRecord) {
        // The cast throws ClassCastException if the table owner is not a FrontendContext; the
        // final true is passed straight through to describeThread.
        String s = MonitorDescriptions.describeThread(((FrontendContext)getTable().getOwner()).getThreadSource(), threadRecord.getAllocatedBytes(), true);
        // An empty description shows as "<not recorded>" rather than a blank cell.
        return s.isEmpty() ? "<not recorded>" : s;
    }

    @Override
    public ColumnType getType() {
        return ColumnType.STYLED_STRING;
    }

    @Override
    protected int getAlignment() {
        return -1;
    }
}
