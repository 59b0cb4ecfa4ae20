/*
 * Defines a toolbar action that asks the instance view to show its nodes in a graph. It borrows
 * the call graph action's icon and takes its name and tooltip from the heap walker messages.
 */
package com.zendeno.frontend.instance.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.calltree.actions.ShowCallGraphAction;
import com.zendeno.frontend.views.heap.walker.objects.instance.InstanceView;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

import java.awt.event.ActionEvent;

public class ShowNodesInGraphAction extends ToolbarAction
{
    public static final String SHOW_NODES_ACTION_NAME = HeapWalkerMessages.getString("show.nodes.in.graph.action");

    private InstanceView panel;

    public ShowNodesInGraphAction(InstanceView panel)
    {
        this.panel = panel;
        setActionName(SHOW_NODES_ACTION_NAME);
        putValue("ShortDescription", HeapWalkerMessages.getString("show.nodes.in.graph.description"));
        ShowCallGraphAction.ICON.installOn(this);
    }

    public void actionPerformed(ActionEvent event)
    {
        // The call is delegated directly to the view; any selection checks are left to the view.
        panel.showNodesInGraph();
    }
}
