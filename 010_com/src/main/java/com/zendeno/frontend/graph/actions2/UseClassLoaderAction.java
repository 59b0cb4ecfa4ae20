/*
 * Toolbar action that triggers the graph view's class loader action and then shows the graph
 * model's current view in the heap walker panel. Both steps run while holding the panel's monitor.
 */
package com.zendeno.frontend.graph.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heap.walker.HeapWalkerPanel;
import com.zendeno.frontend.heap.walker.views.graph.GraphView;

import java.awt.event.ActionEvent;

/**
 * Action that runs the graph's class loader action and shows the resulting view.
 */
@SuppressWarnings("serial")
public class UseClassLoaderAction extends ToolbarAction
{
	private GraphView host;

	public UseClassLoaderAction(GraphView host)
	{
		this.host = host;
		setActionName(HeapWalkerMessages.getString("use.class.loader.action"));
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
		// Holding the panel's lock keeps the delegated run and the view switch together as one
		// step for other code that synchronizes on the same panel.
		synchronized (statusPanel)
		{
			ActionEvent event = new ActionEvent(this, 0, null);
			host.getClassLoaderAction().actionPerformed(event);
			statusPanel.showView(host.getGraphComponent().getModel().getCurrentView());
		}
	}
}
