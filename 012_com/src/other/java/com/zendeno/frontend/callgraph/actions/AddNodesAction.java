/*
 * Action that asks the call-graph controller to open its add-nodes dialog. It carries a name, a
 * tooltip and small and large icons, the large one under its own "largeIcon" key. It starts
 * disabled and does nothing until other code enables it.
 */
package com.zendeno.frontend.callgraph.actions;

import com.app.ui.LayoutConstants;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.callgraph.CallGraphController;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class AddNodesAction extends LayoutConstants {
    private CallGraphController graph;
    private static final Icon addLargeIcon = FrontendApplication.loadImageIcon("element_add_24.png");
    private static final Icon addSmallIcon = FrontendApplication.loadImageIcon("element_add_16.png");

    public AddNodesAction(CallGraphController graph) {
        this.graph = graph;

        putValue(NAME, "Add Nodes To Graph");
        putValue(SMALL_ICON, addSmallIcon);
        putValue("largeIcon", addLargeIcon);
        putValue(SHORT_DESCRIPTION, "Add other nodes to the current call graph.");
        setEnabled(false);
    }

    public void actionPerformed(ActionEvent e) {
        graph.showAddNodesDialog();
    }
}
