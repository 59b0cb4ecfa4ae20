/*
 * Toggle bar with one button per view action of the owning card's probe item. The action list is
 * read from the probe item on every call rather than stored, and presses are always allowed.
 */
package com.zendeno.frontend.probes;

import com.zendeno.frontend.filter.ActionToggleBar;
import com.zendeno.frontend.probes.entries.ViewAction;

import java.util.List;

public class ProbeTabBar extends ActionToggleBar<ViewAction> {

	private ProbeCard owner;

	public ProbeTabBar(ProbeCard owner) {
		this.owner = owner;
		initialize();
	}
	
	/**
	 * Returns the first action whose view name equals viewName, or null.
	 */
	public ViewAction findProbe(String viewName) {
		for (ViewAction action : getActions()) {
			if (action.getViewName().equals(viewName)) { return action; }
		}
		return null;
	}

	@Override
	protected List<ViewAction> getActions() {
		return owner.getProbeGroup().getChildren();
	}

	@Override
	protected boolean isPressAllowed() {
		return true;
	}
}
