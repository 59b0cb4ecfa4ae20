/*
 * Base toolbar action that takes its small and large icons from the probe settings of the given
 * detail view. It shows the two-line toolbar text "Control" / "Object".
 */
package com.zendeno.frontend.probe.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.probe.ProbeDetailView;
import com.zendeno.frontend.probe.ProbeSettings;

import javax.swing.Action;

public abstract class BaseProbeAction extends ToolbarAction {
	public BaseProbeAction(ProbeDetailView view) {
		ProbeSettings probe = view.getNode();
		putValue(Action.SMALL_ICON, probe.getSmallIcon());
		putValue("largeIcon", probe.getLargeIcon());
		putValue("toolbarText", new String[] { "Control", "Object" });
	}
}
