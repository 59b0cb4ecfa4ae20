/*
 * Action that starts a new call graph by having the controller show its wizard. Its icons are
 * loaded once per class, the large one stored under the custom "largeIcon" key next to the
 * standard small icon. Unlike the add-nodes action, it is enabled from construction.
 */
package com.zendeno.frontend.callgraph.actions;

import com.app.ui.LayoutConstants;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.callgraph.CallGraphController;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class GenerateGraphAction extends LayoutConstants {
    private static final Icon generateLargeIcon = FrontendApplication.loadImageIcon("create_graph_24.png");
    private static final Icon generateSmallIcon = FrontendApplication.loadImageIcon("create_graph_16.png");

    private CallGraphController graph;

    public GenerateGraphAction(CallGraphController graph) {
        this.graph = graph;
        putValue(NAME, "Generate Graph");
        putValue(SMALL_ICON, generateSmallIcon);
        putValue("largeIcon", generateLargeIcon);
        putValue(SHORT_DESCRIPTION, "Generate a new graph based on the current profiling data.");
    }

    public void actionPerformed(ActionEvent e) {
        graph.showWizard();
    }
}
