/*
 * Base for thread table columns. It keeps the view context for subclasses and calls initialize()
 * itself in its constructor, while reporting isAutoInitialized as false.
 */
package com.zendeno.frontend.threads.column;

import com.zendeno.core.threads.ThreadInfo;
import com.zendeno.frontend.grid.ColumnDefinition;
import com.zendeno.frontend.views.threads.ThreadViewContext;

public abstract class ThreadColumnBase extends ColumnDefinition<ThreadInfo> {

    private ThreadViewContext context;

    protected ThreadColumnBase(String name, ThreadViewContext context) {
        super(name);
        this.context = context;

        // Runs after the context field is set, so initialization code can already use
        // getContext().
        initialize();
    }

    @Override
    protected boolean isAutoInitialized() {
        return false;
    }

    protected ThreadViewContext getContext() {
        return context;
    }

}
