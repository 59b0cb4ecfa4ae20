/*
 * Toolbar action that asks the call graph view to generate its graph. It carries a graph icon, a
 * localized name, a tooltip and toolbar text. Unlike AddNodesToGraphAction, it does not register
 * in the ActionRegistry and it starts enabled.
 */
package com.zendeno.frontend.callgraph.actions;

import com.welneria.framework.gui.ActionIcon;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.views.cpu.Messages;
import com.zendeno.frontend.views.cpu.callgraph.CallGraphView;

import java.awt.event.ActionEvent;

public class GenerateGraphAction extends ToolbarAction {
    /**
     * Loaded once for the class and applied to each new instance in the constructor.
     */
    private static final ActionIcon graphIcon = Dialogs.loadActionIcon("graph.svg");

    private CallGraphView graphView;

    public GenerateGraphAction(CallGraphView graphView) {
        this.graphView = graphView;
        setActionName(Messages.get("generate.graph.action"));
        graphIcon.applyTo(this);
        putValue(SHORT_DESCRIPTION, Messages.get("generate.graph.description"));
        setToolbarText(Messages.get("generate.graph.toolbar"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        graphView.generateGraph();
    }
}
