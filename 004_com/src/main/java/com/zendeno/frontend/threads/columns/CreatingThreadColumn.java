/*
 * Column that names the thread which created each thread, formatted by ThreadFormatter from the
 * creator's id within the current session.
 */
package com.zendeno.frontend.threads.columns;

import com.zendeno.core.heap.ThreadInfo2;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.table.ContentElement;
import com.zendeno.frontend.views.format.ThreadFormatter;
import com.zendeno.frontend.threaddump.ThreadTableView;

public class CreatingThreadColumn extends ThreadColumn {
    public CreatingThreadColumn(ThreadTableView threadView) {
        super(FrontendMessages.getMessage("creating.thread.column"), threadView);
    }

    @Override
    public Object getValue(ThreadInfo2 threadInfo) {
        // The view's window must be a MainWindow or the cast throws ClassCastException; its
        // session is what lets the creator id become a name.
        String s = ThreadFormatter.formatName(((MainWindow) getThreadView().getWindow()).getSession(), threadInfo.getCreatingThreadId(), true);
        // An empty formatted name is shown as "<not recorded>", so a thread with no known creator
        // does not leave a blank cell.
        return s.length() > 0 ? s : "<not recorded>";
    }

    @Override
    protected ContentElement getContentType() {
        return ContentElement.STRING;
    }

    @Override
    protected boolean isOptional() {
        return true;
    }

    @Override
    protected int getSortOrder()
    {
        return -1;
    }
}
