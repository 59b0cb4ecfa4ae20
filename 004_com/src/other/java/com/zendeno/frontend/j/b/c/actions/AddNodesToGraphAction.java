/*
 * Toolbar action that asks its graph view to add nodes to the graph when it fires. It is set up
 * like the generate graph action, with its own message keys and icons, but it starts disabled.
 */
package com.zendeno.frontend.j.b.c.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.graph.MethodGraphView;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class AddNodesToGraphAction extends ToolbarAction {
    private static final Icon largeIcon = FrontendUtil.loadImage("element_add_24.png");
    private static final Icon smallIcon = FrontendUtil.loadImage("element_add_16.png");
    private MethodGraphView graphView;

    public AddNodesToGraphAction(MethodGraphView graphView) {
        this.graphView = graphView;
        putValue(NAME, FrontendMessages.getMessage("add.nodes.to.graph.action"));
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("add.nodes.to.graph.description"));
        setToolbarText(FrontendMessages.getMessage("add.nodes.to.graph.toolbar"));
        // Nothing in this class enables the action, so other code has to call setEnabled(true)
        // before it can fire.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // The action holds no state of its own; all the work is delegated to the view it was built
        // with.
        graphView.addNodesToGraph();
    }
}
