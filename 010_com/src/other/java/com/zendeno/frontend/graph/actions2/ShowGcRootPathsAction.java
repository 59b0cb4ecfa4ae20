/*
 * Has no state of its own: configure sets the name, the description and the GC root icon on any
 * given toolbar action, so that action presents itself as showing paths to GC roots.
 */
package com.zendeno.frontend.graph.actions2;

import com.welneria.framework.gui.ActionIcon;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

import javax.swing.Action;

/**
 * Configures an action that shows paths to GC roots.
 */
public class ShowGcRootPathsAction
{
	private static final ActionIcon icon = DialogUtil.loadIcon("root_node.svg");
	
	public static void configure(ToolbarAction action)
	{
		action.putValue(Action.NAME, HeapWalkerMessages.getString("show.paths.to.gc.root.action"));
		action.putValue(Action.SHORT_DESCRIPTION, HeapWalkerMessages.getString("show.paths.to.gc.root.description"));
		icon.apply(action);
	}
}
