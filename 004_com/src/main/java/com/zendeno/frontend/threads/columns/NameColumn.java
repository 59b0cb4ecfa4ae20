/*
 * Column that shows each thread's name as plain text; unlike its siblings, it takes its header
 * from the framework Messages bundle rather than FrontendMessages.
 */
package com.zendeno.frontend.threads.columns;

import com.welneria.framework.gui.Messages;
import com.zendeno.core.heap.ThreadInfo2;
import com.zendeno.frontend.display.base.table.ContentElement;
import com.zendeno.frontend.threaddump.ThreadTableView;

public class NameColumn extends ThreadColumn {
    public NameColumn(ThreadTableView threadView) {
        super(Messages.getString("name.column"), threadView);
    }

    @Override
    public Object getValue(ThreadInfo2 threadInfo) {
        // Returned unchanged; getContentType below marks it as STRING content.
        return threadInfo.getThreadName();
    }

    @Override
    protected ContentElement getContentType() {
        return ContentElement.STRING;
    }

    @Override
    protected int getSortOrder() {
        return -1;
    }
}
