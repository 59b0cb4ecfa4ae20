/*
 * Base for probe toolbar actions. It keeps the descriptor and view name, and when triggered asks
 * the descriptor's container panel to show the tab with that name. Subclasses supply the tab
 * through createView.
 */
package com.zendeno.frontend.view.action;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.probe.ui.ProbeContainerPanel;
import com.zendeno.frontend.probe.ui.ProbeDescriptor;
import com.zendeno.frontend.probe.ui.ProbeTab;

import java.awt.event.ActionEvent;

abstract public class ProbeAction extends ToolbarAction {
	
	private String viewName;
	private ProbeDescriptor context;
	protected ProbeAction(ProbeDescriptor descriptor,String name) {
		context=descriptor;
		viewName=name;
		
		// The raw view name is stored as button text; subclasses set NAME separately, usually to a
		// localized label.
		putValue("buttonText", name);
	}
	
	abstract public ProbeTab createView(ProbeContainerPanel container);

	public String getViewName() {
		return viewName;
	}

	@Override
	public void actionPerformed(ActionEvent e) {			
		getContext().showTab(viewName);
		
	}

	protected ProbeContainerPanel getContext() {
		return context.getView();
	}

	public boolean isToggle() {
		return false;
	}

	/**
	 * Defaults to false; TelemetryAction and TrackerAction return true.
	 */
	public boolean getGroupSize() {
		return false;
	}
}
