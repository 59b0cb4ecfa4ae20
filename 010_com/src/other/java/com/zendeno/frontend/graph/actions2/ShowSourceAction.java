/*
 * Toolbar action that opens the source code of the node selected in a graph node panel through the
 * frontend application. It is bound to the show-source key and is disabled when created. A run
 * with no selected node does nothing.
 */
package com.zendeno.frontend.graph.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.graph.NodeInfo;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.heap.walker.session.HeapWalkerSession;
import com.zendeno.frontend.heap.walker.views.graph.GraphNodePanel;
import com.zendeno.frontend.icons.ActionIcons;
import com.zendeno.frontend.ui.editor.keys.bindings.KeyBindings;

import java.awt.event.ActionEvent;

/**
 * Action to show the source code of the selected node.
 */
@SuppressWarnings("serial")
public class ShowSourceAction extends ToolbarAction
{
	private GraphNodePanel panel;
	private HeapWalkerSession view;
	
	public ShowSourceAction(HeapWalkerSession view, GraphNodePanel panel)
	{
		this.view = view;
		this.panel = panel;
		setActionName(FrontendMessages.getString("show.source.action"));
		ActionIcons.SOURCE.apply(this);
		putValue(ACCELERATOR_KEY, KeyBindings.SHOW_SOURCE);
		setEnabled(false);
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		NodeInfo nodeInfo = panel.getSelectedNodeInfo();
		if (nodeInfo != null) {
			// As in the bytecode action, the frontend's session configuration and session info are
			// passed with the node, and null is passed as the third argument.
			Frontend frontend = (Frontend)view.getContext().getSessionPanel().getFrontend();
			FrontendApplication.getInstance().showSource(
					    frontend, 
					    nodeInfo, 
					    null, 
					    frontend.getSessionConf(),
					    frontend.getSessionInfo());
		}
	}
}
