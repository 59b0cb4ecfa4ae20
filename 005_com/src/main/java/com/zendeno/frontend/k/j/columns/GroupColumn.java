/*
 * Left-aligned plain-string column showing the group name of each thread record.
 */
package com.zendeno.frontend.k.j.columns;

import com.zendeno.core.model.ThreadRecord;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.threaddump.ThreadMonitorView;

public class GroupColumn extends ThreadColumn {
    public GroupColumn(ThreadMonitorView table) {
        super(FrontendMessages.getMessage("group.column"), table);
    }

    @Override
    public Object getValue(ThreadRecord threadRecord) {
        // Returned as is; getType marks it as plain STRING, unlike the STYLED_STRING of the
        // creating-thread column.
        return threadRecord.getGroupName();
    }

    @Override
    public ColumnType getType() {
        return ColumnType.STRING;
    }

    @Override
    protected int getAlignment() {
        return -1;
    }
}
