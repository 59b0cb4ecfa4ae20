/*
 * Left-aligned plain-string column showing each thread's name.
 */
package com.zendeno.frontend.k.j.columns;

import com.zendeno.core.model.ThreadRecord;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.threaddump.ThreadMonitorView;

public class NameColumn extends ThreadColumn {
    public NameColumn(ThreadMonitorView table) {
        // The header comes from the framework's Messages2 bundle rather than FrontendMessages,
        // unlike the other thread columns.
        super(com.welneria.framework.gui.Messages2.getString("name.column"), table);
    }

    @Override
    public Object getValue(ThreadRecord threadRecord) {
        return threadRecord.getThreadName();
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
