/*
 * List action, given its label, tooltip and icon in the constructor, that on click asks its owning
 * snapshot list panel to open the selection; the owner is cast back to SnapshotListPanel, the type
 * the constructor accepts.
 */
package com.zendeno.frontend.f.actions;

import com.welneria.framework.gui.listedit.actions.ListAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.comparison.SnapshotListPanel;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class OpenInNewWindowAction extends ListAction {
	private static final Icon smallIcon = FrontendUtil.loadImage("open_window_16.png");

	public OpenInNewWindowAction(SnapshotListPanel panel) {
		super(panel);

		putValue(NAME, "Open in New Window");
		putValue(SHORT_DESCRIPTION, "Open the snapshot in a new window");
		putValue(SMALL_ICON, smallIcon);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		((SnapshotListPanel) getOwner()).openSelected();
	}
}
