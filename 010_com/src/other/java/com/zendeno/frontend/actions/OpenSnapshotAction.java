/*
 * Opens a snapshot. After an IDE integration check, the user chooses a target frame, which loads
 * the snapshot and is then shown.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ActionIcon;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

import javax.swing.Action;

@SuppressWarnings("serial")
public class OpenSnapshotAction extends ToolbarAction {
	public final static ActionIcon openSnapshotIcon = Dialogs.loadIcon("open_snapshot.svg");

	private Frontend frame;

	public OpenSnapshotAction(Frontend frame) {
		this.frame = frame;

		setActionName(FrontendMessages.getString("open.snapshot.action"));
		openSnapshotIcon.applyTo(this);
		putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getString("open.snapshot.description"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// If the IDE integration check returns false, nothing is opened.
		if (!frame.checkIdeIntegration(FrontendMessages.getString("ide.integration.snapshot.message"))) {
			return;
		}

		Frontend targetFrame = (Frontend) frame.chooseTargetFrame();
		// A null frame means no target was chosen, so nothing is loaded.
		if (targetFrame == null) {
			return;
		}

		targetFrame.loadSnapshot();
		targetFrame.showFrame();
	}
}
