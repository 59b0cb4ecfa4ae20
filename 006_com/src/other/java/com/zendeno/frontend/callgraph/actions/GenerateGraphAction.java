/*
 * Toolbar action that asks the given call graph view to build a new graph each time it fires. It
 * sets the name, both icon sizes, a tooltip and a two-part toolbar text; generateGraph on the view
 * does all the work.
 */
package com.zendeno.frontend.callgraph.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.callgraph.CallGraphView2;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class GenerateGraphAction extends ToolbarAction {
    private static final Icon largeIcon = FrontendUtil.loadImage("create_graph_24.png");
    private static final Icon smallIcon = FrontendUtil.loadImage("create_graph_16.png");

    private CallGraphView2 graphPanel;

    public GenerateGraphAction(CallGraphView2 graphPanel) {
        this.graphPanel = graphPanel;
        putValue(NAME, "Generate Graph");
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, "Generate a new graph based on the current profiling data.");

        // The toolbar text is given as two separate words.
        putValue("toolbarText", new String[] {"Generate", "Graph"});
    }

    public void actionPerformed(ActionEvent event) {
        graphPanel.generateGraph();
    }
}
