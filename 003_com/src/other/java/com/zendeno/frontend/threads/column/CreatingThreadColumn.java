/*
 * Table column showing, for each thread, the name of the thread that created it. The name is
 * formatted with the session's options and shown as styled text.
 */
package com.zendeno.frontend.threads.column;

import com.zendeno.core.threads.ThreadInfo;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.grid.ColumnType;
import com.zendeno.frontend.views.common.ThreadNameFormatter;
import com.zendeno.frontend.views.threads.ThreadStrings;
import com.zendeno.frontend.views.threads.ThreadViewContext;

public class CreatingThreadColumn extends ThreadColumnBase {

    public CreatingThreadColumn(ThreadViewContext context) {
        super(ThreadStrings.getString("creating.thread.column"), context);
    }

    @Override
    public Object getValue(ThreadInfo threadInfo) {
        // Casts the context's session to FrontendSession to read its options, so the column only
        // works in a frontend session.
        String name = ThreadNameFormatter.format(((FrontendSession) getContext().getSession()).getOptions(), threadInfo.getCreatingThread(), true);
        // When the formatted name is empty, the cell shows "<not recorded>" instead of staying
        // blank.
        return name.isEmpty() ? "<not recorded>" : name;
    }

    @Override
    public ColumnType getType() {
        return ColumnType.STYLED_STRING;
    }

    @Override
    protected int getDefaultSpan() {
        return -1;
    }
}
