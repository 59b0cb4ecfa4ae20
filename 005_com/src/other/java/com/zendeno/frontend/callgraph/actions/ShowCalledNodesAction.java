/*
 * Flagged call-graph action with a localized name, tooltip, toolbar text and two icon sizes; its
 * behaviour comes from BasicFlaggedAction and the flag pair passed to it.
 */
package com.zendeno.frontend.callgraph.actions;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.graph.view.BasicFlaggedAction;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.callgraph.CallGraphView2;

import javax.swing.Action;
import javax.swing.Icon;

public class ShowCalledNodesAction extends BasicFlaggedAction {

    private static final Icon largeIcon = DialogUtil.loadIcon("element_next_24.png");
    private static final Icon smallIcon = DialogUtil.loadIcon("element_next_16.png");

    public ShowCalledNodesAction(CallGraphView2 graph) {
        // The pair (false, true) is the only thing that sets this action apart from the
        // calling-nodes variant (true, false) and the both-directions variant (true, true).
        super(graph, false, true);
        putValue(Action.NAME, CpuMessages.getString("show.called.nodes.action"));
        putValue(Action.SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(Action.SHORT_DESCRIPTION, CpuMessages.getString("show.called.nodes.description"));
        setToolbarText(CpuMessages.getString("show.called.nodes.toolbar"));
    }

}
