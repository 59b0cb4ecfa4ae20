/*
 * Toolbar action that triggers the graph view's retained-objects action and then shows the graph
 * model's current view in the heap walker panel, both under the panel's monitor. Unlike several
 * sibling use actions, it does not override allowsVisibility.
 */
package com.zendeno.frontend.graph.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heap.walker.views.graph.GraphView;

import java.awt.event.ActionEvent;

@SuppressWarnings("serial")
public class UseRetainedObjectsAction extends ToolbarAction
{
    private GraphView host;

    public UseRetainedObjectsAction(GraphView host)
    {
        this.host = host;
        setActionName(HeapWalkerMessages.getString("use.retained.objects.action"));
        putValue(SMALL_ICON, Dialogs.USE_ICON);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        synchronized (host.getHeapWalkerPanel())
        {
            ActionEvent event = new ActionEvent(this, 0, null);
            host.getRetainedObjectsAction().actionPerformed(event);
            host.getHeapWalkerPanel().showView(host.getGraphComponent().getModel().getCurrentView());
        }
    }
}
