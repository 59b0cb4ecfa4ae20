/*
 * Toolbar action that flips a view panel between detached and attached, then relabels itself to
 * offer the opposite move. Each click toggles the panel's detached flag and reads the flag back to
 * pick the matching name, small icon and "largeIcon" value.
 */
package com.zendeno.frontend.view.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.export.BaseViewPanel;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class DockToggleAction extends ToolbarAction {

	private static final Icon undockSmallIcon = FrontendUtil.loadImage("view_undock_16.png");
	private static final Icon undockLargeIcon = FrontendUtil.loadImage("view_undock_24.png");
	private static final Icon dockSmallIcon = FrontendUtil.loadImage("view_dock_16.png");
	private static final Icon dockLargeIcon = FrontendUtil.loadImage("view_dock_24.png");

	private BaseViewPanel view;
	
	public DockToggleAction(BaseViewPanel view) {
		this.view = view;
		// Starts with the undock wording and icons without reading the panel's current detached
		// state.
		setUndockLabels();
	}
	
	public void actionPerformed(ActionEvent e) {
		view.setDetached(!view.isDetached());
		// The flag is read after the toggle, so a panel that is now detached offers "Dock View".
		if (view.isDetached()) {
			setDockLabels();
		} else {
			setUndockLabels();
		}
	}

	public void setDockLabels() {
		putValue(NAME, "Dock View");
		putValue(SMALL_ICON, dockSmallIcon);
		putValue("largeIcon", dockLargeIcon);
	}

	public void setUndockLabels() {
		putValue(NAME, "Undock View");
		putValue(SMALL_ICON, undockSmallIcon);
		putValue("largeIcon", undockLargeIcon);
	}

}
