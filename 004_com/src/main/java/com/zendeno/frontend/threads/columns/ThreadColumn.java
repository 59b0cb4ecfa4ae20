/*
 * Base for the read-only thread table columns: it keeps the owning ThreadTableView for subclasses,
 * then runs the column's initialisation.
 */
package com.zendeno.frontend.threads.columns;

import com.zendeno.core.heap.ThreadInfo2;
import com.zendeno.frontend.display.base.table.AbstractColumn;
import com.zendeno.frontend.threaddump.ThreadTableView;

public abstract class ThreadColumn extends AbstractColumn<ThreadInfo2> {
    private ThreadTableView threadView;

    protected ThreadColumn(String name, ThreadTableView threadView) {
        super(name);
        this.threadView = threadView;
        // Runs after threadView is stored, so any hook reached from initColumn can already call
        // getThreadView().
        initColumn();
    }

    @Override
    protected boolean isEditable() {
        return false;
    }

    protected ThreadTableView getThreadView() {
        return threadView;
    }
}
