/*
 * Placeholder renderer that shows one message while call tree data is expected and another once
 * the profiled JVM has terminated.
 */
package com.zendeno.frontend.calltree3;

import com.zendeno.frontend.calltree2.BaseCallTreeRenderer;

public class CallTreeUnavailableView extends BaseCallTreeRenderer {
    public CallTreeUnavailableView(InvocationTreeView treeView) {
        super(treeView);
    }

    @Override
    protected String getActiveText() {
        return "Expecting call tree information";
    }

    @Override
    protected String getInactiveText() {
        return "Further call tree information is unavailable because the profiled JVM has terminated";
    }
}
