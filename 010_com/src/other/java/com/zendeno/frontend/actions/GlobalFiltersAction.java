/*
 * Opens the session settings dialog directly on the filter page. It preselects FilterDialog on the
 * frame's session settings action and then runs that action with the same event.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.config.filters.FilterDialog;

import java.awt.event.ActionEvent;

@SuppressWarnings("serial")
public class GlobalFiltersAction extends ToolbarAction {
	private Frontend frame;

	public GlobalFiltersAction(Frontend frame) {
		this.frame = frame;

		setActionName(FrontendMessages.getString("global.filters.action"));
		setEnabled(false);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		SessionSettingsAction sessionSettingsAction = frame.getSessionSettingsAction();
		// The page must be selected before actionPerformed runs, so the dialog opens on it.
		sessionSettingsAction.selectPage(FilterDialog.class);
		sessionSettingsAction.actionPerformed(e);
	}
}
