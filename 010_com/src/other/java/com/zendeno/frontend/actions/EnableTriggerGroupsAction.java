/*
 * Action that delegates to the frame's trigger group handling and carries a localized name and
 * tooltip. It is constructed disabled, so it cannot fire until some other code enables it.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

import javax.swing.Action;

@SuppressWarnings("serial")
public class EnableTriggerGroupsAction extends ToolbarAction {
	private Frontend frame;

	public EnableTriggerGroupsAction(Frontend frame) {
		this.frame = frame;

		setActionName(FrontendMessages.getString("enable.trigger.groups.action"));
		putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getString("enable.trigger.groups.description"));
		setEnabled(false);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		frame.enableTriggerGroups();
	}
}
