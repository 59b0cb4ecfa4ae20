/*
 * Adds the selected nodes to the call graph by calling addSelectedNodes on the view. It registers
 * itself in the shared ActionRegistry with its name already set. It starts disabled, so it stays
 * inert until setEnabled(true) is called on it.
 */
package com.zendeno.frontend.callgraph.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.calltree.actions.ActionRegistry;
import com.zendeno.frontend.views.cpu.Messages;
import com.zendeno.frontend.views.cpu.callgraph.CallGraphView;

import java.awt.event.ActionEvent;

public class AddNodesToGraphAction extends ToolbarAction {
    private CallGraphView graphView;

    public AddNodesToGraphAction(CallGraphView graphView) {
        this.graphView = graphView;
        setActionName(Messages.get("add.nodes.to.graph.action"));
        ActionRegistry.registry.register(this);
        putValue(SHORT_DESCRIPTION, Messages.get("add.nodes.to.graph.description"));
        setToolbarText(Messages.get("add.nodes.to.graph.toolbar"));

        // Disabled at creation. Until it is enabled, actionPerformed is never triggered through
        // the action's controls.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        graphView.addSelectedNodes();
    }
}
