/*
 * Flagged call-graph action with its own name, tooltip, toolbar text and icons; its behaviour
 * comes from BasicFlaggedAction and the flag pair passed to it.
 */
package com.zendeno.frontend.callgraph.actions;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.graph.view.BasicFlaggedAction;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.callgraph.CallGraphView2;

import javax.swing.Action;
import javax.swing.Icon;

public class ShowCallingNodesAction extends BasicFlaggedAction {

    private static final Icon largeIcon = DialogUtil.loadIcon("element_previous_24.png");
    private static final Icon smallIcon = DialogUtil.loadIcon("element_previous_16.png");

    public ShowCallingNodesAction(CallGraphView2 graph) {
        // The pair (true, false) mirrors the called-nodes action (false, true); the
        // both-directions action sets both.
        super(graph, true, false);
        putValue(Action.NAME, CpuMessages.getString("show.calling.nodes.action"));
        putValue(Action.SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(Action.SHORT_DESCRIPTION, CpuMessages.getString("show.calling.nodes.description"));
        setToolbarText(CpuMessages.getString("show.calling.nodes.toolbar"));
    }

}
