package com.zendeno.frontend.hotspot;

import com.zendeno.frontend.views.cpu.calltree.AbstractLoadingNode;

/**
 * Placeholder node shown while hot spot backtraces are being computed.
 */
public class BacktraceLoadingNode extends AbstractLoadingNode {
    public BacktraceLoadingNode(HotSpotTree tree) {
        super(tree);
    }

    @Override
    protected String getTitle() {
        return "Calculating backtraces";
    }

    @Override
    protected String getMessage() {
        // Shown instead of the title once the profiled JVM has terminated and backtraces can no
        // longer be computed.
        return "Hotspot backtraces are unavailable because the profiled JVM has terminated";
    }
}
