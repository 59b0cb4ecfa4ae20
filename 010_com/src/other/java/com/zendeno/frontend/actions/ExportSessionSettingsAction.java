/*
 * Action that opens the export settings dialog over the frame's window. The dialog is built on
 * first use, and the same instance is shown on every later click.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.config.transfer.ExportSettingsDialog;

import java.awt.event.ActionEvent;

@SuppressWarnings("serial")
public class ExportSessionSettingsAction extends ToolbarAction {
	private Frontend frame;

	/**
	 * Null until the first actionPerformed call.
	 */
	private ExportSettingsDialog exportDialog;

	public ExportSessionSettingsAction(Frontend frame) {
		this.frame = frame;

		setActionName(FrontendMessages.getString("export.session.settings.action"));
		putValue(SHORT_DESCRIPTION, FrontendMessages.getString("export.session.settings.description.action"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (exportDialog == null) {
			exportDialog = new ExportSettingsDialog(frame.getWindow());
		}
		exportDialog.setVisible(true);
	}
}
