/*
 * Toolbar action that opens the bytecode of the node selected in a graph node panel through the
 * frontend application. It starts disabled. A run with no selected node does nothing.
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

import java.awt.event.ActionEvent;

/**
 * Action that shows the bytecode for the selected node.
 */
@SuppressWarnings("serial")
public class ShowBytecodeAction extends ToolbarAction
{
	private GraphNodePanel panel;
	private HeapWalkerSession view;
	
	public ShowBytecodeAction(HeapWalkerSession view, GraphNodePanel panel)
	{
		this.view = view;
		this.panel = panel;
		setActionName(FrontendMessages.getString("show.bytecode.action"));
		ActionIcons.BYTECODE.apply(this);
		setEnabled(false);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		NodeInfo nodeInfo = panel.getSelectedNodeInfo();
		if (nodeInfo != null) {
			// The session panel's frontend is cast to Frontend so that its session configuration
			// and session info can be passed along with the node, with null as the third argument.
			Frontend frontend = (Frontend)view.getContext().getSessionPanel().getFrontend();
			FrontendApplication.getInstance().showBytecode(
					    frontend,
					    nodeInfo, 
					    null, 
					    frontend.getSessionConf(),
					    frontend.getSessionInfo());
		}
	}
}
