/*
 * Column that shows the name of each thread's group as plain text.
 */
package com.zendeno.frontend.threads.columns;

import com.zendeno.core.heap.ThreadInfo2;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.base.table.ContentElement;
import com.zendeno.frontend.threaddump.ThreadTableView;

public class GroupColumn extends ThreadColumn {
    public GroupColumn(ThreadTableView threadView) {
        super(FrontendMessages.getMessage("group.column"), threadView);
    }

    @Override
    public Object getValue(ThreadInfo2 threadInfo) {
        // Returned as stored; unlike CreatingThreadColumn, no fallback text replaces an empty
        // group name.
        return threadInfo.getGroupName();
    }

    @Override
    protected ContentElement getContentType() {
        return ContentElement.STRING;
    }

    @Override
    protected int getSortOrder() {
        // Uses the same value, -1, as the other string columns, NameColumn and
        // CreatingThreadColumn; the timed and status columns use 2.
        return -1;
    }
}
