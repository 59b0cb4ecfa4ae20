/*
 * Cell renderer for the hot spot tree; it gives BaseCallTreeRenderer one text for while backtraces
 * are being calculated and another for after the profiled JVM has ended.
 */
package com.zendeno.frontend.hotspot;

import com.zendeno.frontend.calltree2.BaseCallTreeRenderer;

public class BacktraceLoadingNode extends BaseCallTreeRenderer {
    public BacktraceLoadingNode(HotSpotTree tree) {
        super(tree);
    }

    @Override
    protected String getActiveText() {
        return "Calculating backtraces";
    }

    @Override
    protected String getInactiveText() {
        return "Hotspot backtraces are unavailable because the profiled JVM has terminated";
    }
}
