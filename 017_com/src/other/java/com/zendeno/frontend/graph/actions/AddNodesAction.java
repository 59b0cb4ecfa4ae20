/*
 * Toolbar action that asks the call graph view to add further nodes to the graph shown now. The
 * constructor fills in the label, icons, tooltip and the two-word toolbar caption, and each
 * trigger forwards to the view.
 */
package com.zendeno.frontend.graph.actions;

import com.toolkit.swing.components.ToolbarAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.views.cpu.graph.GraphView;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class AddNodesAction extends ToolbarAction {
    private static final Icon addNodesLargeIcon;
    private static final Icon addNodesSmallIcon;
    static {
        addNodesLargeIcon = FrontendApplication.loadIcon("element_add_24.png");
        addNodesSmallIcon = FrontendApplication.loadIcon("element_add_16.png");
    }
    private GraphView view;

    public AddNodesAction(GraphView view) {
        this.view = view;
        putValue("Name", "Add Nodes To Graph");
        putValue("SmallIcon", addNodesSmallIcon);
        putValue("largeIcon", addNodesLargeIcon);
        putValue("ShortDescription", "Add other nodes to the current call graph.");
        putValue("toolbarText", new String[] { "Add", "Methods"});
        // Starts disabled; it stays so until something outside this class enables it.
        setEnabled(false);
    }

    public void actionPerformed(ActionEvent actionevent) {
        view.addNodes();
    }

}
