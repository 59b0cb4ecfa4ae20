/*
 * Toolbar action that triggers the graph view's items-in-collection action and then makes the heap
 * walker panel show the graph model's current view.
 */
package com.zendeno.frontend.graph.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heap.walker.HeapWalkerPanel;
import com.zendeno.frontend.heap.walker.views.graph.GraphView;

import java.awt.event.ActionEvent;

/**
 * Action that runs the graph's items-in-collection action and shows the resulting view.
 */
@SuppressWarnings("serial")
public class UseItemsInCollectionAction extends ToolbarAction
{
    private GraphView host;

    public UseItemsInCollectionAction(GraphView host)
    {
        this.host = host;
        setActionName(HeapWalkerMessages.getString("use.items.in.collection.action"));
        putValue(SMALL_ICON, Dialogs.USE_ICON);
    }

    @Override
    protected boolean allowsVisibility()
    {
        return true;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        HeapWalkerPanel statusPanel = host.getHeapWalkerPanel();
        // The delegated run and the view switch happen under the panel's monitor, so other code
        // locking the same panel sees them as one step.
        synchronized (statusPanel)
        {
            // The delegate gets a fresh event with this action as its source and id 0, not the
            // event this method received.
            ActionEvent event = new ActionEvent(this, 0, null);
            host.getItemsInCollectionAction().actionPerformed(event);
            statusPanel.showView(host.getGraphComponent().getModel().getCurrentView());
        }
    }
}
