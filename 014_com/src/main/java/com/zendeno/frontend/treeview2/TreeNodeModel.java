/*
 * Detail entry for a time-measured call tree node. The parent receives the node, the recording
 * type, ValueKind.TIME and the time unit. Both createRow and createView build a TreeNodeModelBase
 * labelled by whether the node is tracked.
 */
package com.zendeno.frontend.treeview2;

import com.zendeno.view.config.option.TimeUnit2;
import com.zendeno.core.settings.AgentCommand;
import com.zendeno.frontend.widgets.DetailView;
import com.zendeno.frontend.ui.widgets.values.ValueKind;
import com.zendeno.frontend.calltree2.AbstractCallTreeEntry;
import com.zendeno.frontend.calltree2.AbstractStatsPanel;
import com.zendeno.frontend.views.analysis.treebase.CallTreeNode;

public class TreeNodeModel extends AbstractCallTreeEntry {
    public TreeNodeModel(CallTreeNode callTreeNode, AgentCommand callRecordingType, TimeUnit2 timeUnit) {
        super(callTreeNode, callRecordingType, ValueKind.TIME, timeUnit);
    }

    @Override
    public AbstractStatsPanel createRow() {
        return new TreeNodeModelBase(isTracked());
    }

    @Override
    public DetailView createView() {
        return createRow();
    }
}
