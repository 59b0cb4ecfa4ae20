/*
 * Toolbar action that triggers the graph view's loaded-instances action and then shows the model's
 * instances view in the heap walker panel, all under the panel's monitor.
 */
package com.zendeno.frontend.graph.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heap.walker.HeapWalkerPanel;
import com.zendeno.frontend.heap.walker.views.graph.GraphView;

import java.awt.event.ActionEvent;

/**
 * Action that runs the graph's loaded instances action and shows the instances view.
 */
@SuppressWarnings("serial")
public class UseLoadedInstancesAction extends ToolbarAction
{
	private GraphView host;
	
	public UseLoadedInstancesAction(GraphView host)
	{
		this.host = host;
		setActionName(HeapWalkerMessages.getString("use.loaded.instances.action"));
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
		synchronized(statusPanel) {
			ActionEvent event = new ActionEvent(this, 0, null); 
			host.getLoadedInstancesAction().actionPerformed(event);
			// Unlike the other use actions here, this picks the instances view explicitly rather
			// than whatever view the model currently holds.
			statusPanel.showView(host.getGraphComponent().getModel().getInstancesView());
		}
	}

}
