/*
 * Toolbar action that adds nodes to the call graph by calling addNodes on the view. It is set up
 * with a localized name, tooltip, toolbar text and two icon sizes. It starts disabled, so other
 * code has to enable it before it can be triggered.
 */
package com.zendeno.frontend.callgraph.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.callgraph.CallGraphView;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class AddNodesToGraphAction extends ToolbarAction {

    private static final Icon largeIcon = DialogUtil.loadIcon("element_add_24.png");
    private static final Icon smallIcon = DialogUtil.loadIcon("element_add_16.png");

    private CallGraphView graph;

    public AddNodesToGraphAction(CallGraphView graph) {
        this.graph = graph;
        setName4(CpuMessages.getString("add.nodes.to.graph.action"));
        putValue(Action.SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(Action.SHORT_DESCRIPTION, CpuMessages.getString("add.nodes.to.graph.description"));
        setToolbarText(CpuMessages.getString("add.nodes.to.graph.toolbar"));
        // Disabled at creation, unlike GenerateGraphAction; without a later setEnabled(true) the
        // button can never fire.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        graph.addNodes();
    }

}
