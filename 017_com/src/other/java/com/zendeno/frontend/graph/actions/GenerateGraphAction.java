/*
 * Toolbar action that asks the call graph view to build a new graph from the current profiling
 * data. Icons load once per class, the constructor sets the label, tooltip and two-word caption,
 * and each trigger forwards to the view.
 */
package com.zendeno.frontend.graph.actions;

import com.toolkit.swing.components.ToolbarAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.views.cpu.graph.GraphView;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class GenerateGraphAction extends ToolbarAction {
    private static final Icon generateGraphLargeIcon = FrontendApplication.loadIcon("create_graph_24.png");
    private static final Icon generateGraphSmallIcon = FrontendApplication.loadIcon("create_graph_16.png");
    private GraphView view;

    public GenerateGraphAction(GraphView view) {
        this.view = view;
        putValue("Name", "Generate Graph");
        putValue("SmallIcon", generateGraphSmallIcon);
        putValue("largeIcon", generateGraphLargeIcon);
        putValue("ShortDescription", "Generate a new graph based on the current profiling data.");
        // The array gives the caption as two lines, "Generate" above "Graph".
        putValue("toolbarText", new String[] { "Generate", "Graph"});
    }

    public void actionPerformed(ActionEvent actionevent) {
        view.generateGraph();
    }

}
