/*
 * Toolbar action for the call graph, set up with a localized name, tooltip, toolbar text and icons
 * in two sizes. Performing the action only invokes isCalculationEnabled on the graph view.
 */
package com.zendeno.frontend.callgraph.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.callgraph.CallGraphView;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class GenerateGraphAction extends ToolbarAction {

    /**
     * Loaded once per class and shared by every instance.
     */
    private static final Icon largeIcon = DialogUtil.loadIcon("create_graph_24.png");
    private static final Icon smallIcon = DialogUtil.loadIcon("create_graph_16.png");

    private CallGraphView graph;

    public GenerateGraphAction(CallGraphView graph) {
        this.graph = graph;
        setName4(CpuMessages.getString("generate.graph.action"));
        putValue(Action.SMALL_ICON, smallIcon);
        // A plain string key holds the 24-pixel icon next to the standard SMALL_ICON entry.
        putValue("largeIcon", largeIcon);
        putValue(Action.SHORT_DESCRIPTION, CpuMessages.getString("generate.graph.description"));
        setToolbarText(CpuMessages.getString("generate.graph.toolbar"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        graph.isCalculationEnabled();
    }

}
