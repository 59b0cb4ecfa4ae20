/*
 * Abstract toolbar action that only sets the event-data icons and the two-line "Show Events"
 * toolbar text. The icons are loaded once per class and shared.
 */
package com.zendeno.frontend.probe.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;

import javax.swing.Icon;

public abstract class ShowEventsAction extends ToolbarAction {
	private static final Icon smallIcon = FrontendUtil.loadImage("event_data_16.png");
	private static final Icon largeIcon = FrontendUtil.loadImage("event_data_24.png");

	public ShowEventsAction() {
		putValue(SMALL_ICON, smallIcon);
		putValue("largeIcon", largeIcon);
		putValue("toolbarText", new String[] { "Show", "Events" });
	}
}
