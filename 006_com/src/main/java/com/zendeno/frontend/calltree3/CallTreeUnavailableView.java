package com.zendeno.frontend.calltree3;

import com.zendeno.frontend.views.shared.calltree.MessageView;

/**
 * Messages shown in place of the call tree while waiting or after the JVM ended.
 */
public class CallTreeUnavailableView extends MessageView {
    public CallTreeUnavailableView(InvocationTreeView treeView) {
        super(treeView);
    }

    @Override
    protected String getWaitingMessage() {
        return "Expecting call tree information";
    }

    @Override
    protected String getTerminatedMessage() {
        return "Further call tree information is unavailable because the profiled JVM has terminated";
    }
}
