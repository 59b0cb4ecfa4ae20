/*
 * Toolbar action for a probe's hot spot tab. It sets a localized label and warning icon and
 * creates a HotSpotView. It keeps ProbeAction's non-toggle default.
 */
package com.zendeno.frontend.view.action;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.probe.ui.ProbeContainerPanel;
import com.zendeno.frontend.probe.ui.ProbeDescriptor;
import com.zendeno.frontend.probe.ui.ProbeTab;
import com.zendeno.frontend.view.sorted.HotSpotView;

import javax.swing.Icon;

public class HotSpotAction extends ProbeAction {
	private static final Icon icon = FrontendUtil.loadImage("warning_triangle_16.png"); 
	private static final String viewName = "hotSpotView";

	public HotSpotAction(ProbeDescriptor descriptor) {
		
		super(descriptor,viewName);
		putValue(NAME, FrontendMessages.getMessage("probe.hot.spots.action"));
		putValue(SMALL_ICON, icon);			
	}


	@Override
	public ProbeTab createView(ProbeContainerPanel container) {
		return new HotSpotView(container);
	}
}
