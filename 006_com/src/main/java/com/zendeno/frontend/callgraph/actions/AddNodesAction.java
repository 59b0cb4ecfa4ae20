/*
 * Toolbar action that opens the add-nodes dialog of the given call graph view when it fires. It
 * carries small and large icons, a tooltip and a two-part toolbar text.
 */
package com.zendeno.frontend.callgraph.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.callgraph.CallGraphView2;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class AddNodesAction extends ToolbarAction {
    private static final Icon largeIcon = FrontendUtil.loadImage("element_add_24.png");
    private static final Icon smallIcon = FrontendUtil.loadImage("element_add_16.png");

    private CallGraphView2 graphPanel;

    public AddNodesAction(CallGraphView2 graphPanel) {
        this.graphPanel = graphPanel;
        putValue(NAME, "Add Nodes To Graph");
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, "Add other nodes to the current call graph.");
        putValue("toolbarText", new String[] {"Add", "Methods"});

        // Created disabled, so controls bound to it do nothing until setEnabled(true) is called on
        // it.
        setEnabled(false);
    }

    public void actionPerformed(ActionEvent event) {
        graphPanel.showAddNodesDialog();
    }
}
