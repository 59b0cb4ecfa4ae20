/*
 * Toolbar action for a probe's events tab. It sets a localized label and icon, is marked as a
 * toggle, and creates an EventsView for the given container.
 */
package com.zendeno.frontend.view.action;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.connectionleaks.EventsView;
import com.zendeno.frontend.probe.ui.ProbeContainerPanel;
import com.zendeno.frontend.probe.ui.ProbeDescriptor;
import com.zendeno.frontend.probe.ui.ProbeTab;

import javax.swing.Icon;

public class EventAction extends ProbeAction {
	/**
	 * Public, unlike most action icons here, so other code can reuse the same loaded image.
	 */
	public static final Icon icon = FrontendUtil.loadImage("event_data_16.png"); 
	private static final String viewName = "eventView";

	public EventAction(ProbeDescriptor descriptor) {
		
		super(descriptor,viewName);
		putValue(NAME, FrontendMessages.getMessage("probe.events.action"));
		putValue(SMALL_ICON, icon);			
	}


	@Override
	public boolean isToggle() {
		return true;
	}

	@Override
	public ProbeTab createView(ProbeContainerPanel container) {
		return new EventsView(container);
	}

}
