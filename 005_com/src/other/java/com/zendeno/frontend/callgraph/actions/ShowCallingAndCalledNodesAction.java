/*
 * Flagged call-graph action with its own name, tooltip, toolbar text and icons; its behaviour
 * comes from BasicFlaggedAction with both flags set.
 */
package com.zendeno.frontend.callgraph.actions;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.graph.view.BasicFlaggedAction;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.callgraph.CallGraphView2;

import javax.swing.Action;
import javax.swing.Icon;

public class ShowCallingAndCalledNodesAction extends BasicFlaggedAction {

    private static final Icon largeIcon = DialogUtil.loadIcon("element_both_24.png");
    private static final Icon smallIcon = DialogUtil.loadIcon("element_both_16.png");

    public ShowCallingAndCalledNodesAction(CallGraphView2 graph) {
        // Both flags are true here, while the called-nodes variant passes (false, true) and the
        // calling-nodes variant passes (true, false).
        super(graph, true, true);
        putValue(Action.NAME, CpuMessages.getString("show.calling.and.called.nodes.action"));
        putValue(Action.SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(Action.SHORT_DESCRIPTION, CpuMessages.getString("show.calling.and.called.nodes.description"));
        setToolbarText(CpuMessages.getString("show.calling.and.called.nodes.toolbar"));
    }

}
