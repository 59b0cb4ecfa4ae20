/*
 * Toolbar action that opens a probe's call tree tab. It registers under the view name
 * "callTreeView", sets a localized label and a call tree icon, and builds a ProbeCallTreeView for
 * the container on request. It does not override isToggle, so it stays non-toggle.
 */
package com.zendeno.frontend.view.action;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.probe.calltree.ProbeCallTreeView;
import com.zendeno.frontend.probe.ui.ProbeContainerPanel;
import com.zendeno.frontend.probe.ui.ProbeDescriptor;
import com.zendeno.frontend.probe.ui.ProbeTab;

import javax.swing.Icon;

/**
 * 
 * Action to start view that shows probe apis call tree
 *
 */
public class CallTreeAction extends ProbeAction {
	/**
	 * Loaded once for the class and shared by every instance.
	 */
	private static final Icon icon = FrontendUtil.loadImage("call_tree_16.png"); 
	private static final String viewName = "callTreeView";

	public CallTreeAction(ProbeDescriptor descriptor) {
		
		super(descriptor,viewName);
		putValue(NAME, FrontendMessages.getMessage("probe.call.tree.action"));
		putValue(SMALL_ICON, icon);			
	}

	@Override
	public ProbeTab createView(ProbeContainerPanel container) {
		return new ProbeCallTreeView(container);
	}

}
