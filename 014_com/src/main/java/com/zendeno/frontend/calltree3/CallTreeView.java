/*
 * Tree node model for the instrumentation call tree that takes its recording type from the
 * configuration displayed in the owning session frame. It appends that type to the summary and
 * passes it to each InstrumentationTreeModel it creates.
 */
package com.zendeno.frontend.calltree3;

import com.zendeno.core.agent.AgentCommand;
import com.zendeno.core.recording.MethodRecordingType;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.DetailView;
import com.zendeno.frontend.calltree2.AbstractStatsPanel;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.treeview2.TreeNodeModel;
import com.zendeno.view.config.option.TimeUnit2;

public class CallTreeView extends TreeNodeModel {
    public CallTreeView(CallTreeNode rootNode, AgentCommand request, TimeUnit2 timeUnit) {
        super(rootNode, request, timeUnit);
    }

    @Override
    protected void appendSummary(StringBuilder buf) {
        super.appendSummary(buf);
        buf.append(getCallSiteKind());
    }

    @Override
    public AbstractStatsPanel createContentModel() {
        return new InstrumentationTreeModel(isNeverExpand(), getCallSiteKind());
    }

    private MethodRecordingType getCallSiteKind() {
        // The session window is cast to SessionFrame, so this throws ClassCastException if the
        // owner's parent view sits in another kind of window.
        return ((SessionFrame) getOwner().getParentView().getSessionWindow()).getDisplayedConf().getRecordingType();
    }

    @Override
    public DetailView getModel() {
        // A new content model is built on every call, so each caller gets its own instance.
        return createContentModel();
    }
}
