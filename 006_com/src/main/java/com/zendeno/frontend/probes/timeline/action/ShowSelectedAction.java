/*
 * Probe action built on the detail view that shows the selected time-line row in the probe's own
 * view, doing nothing when no row is selected. Its label uses the singular name, and its tooltip
 * also names the node's view.
 */
package com.zendeno.frontend.probes.timeline.action;

import com.welneria.framework.platform.StringUtils;
import com.zendeno.frontend.probe.ProbeSettings;
import com.zendeno.frontend.probe.actions.BaseProbeAction;
import com.zendeno.frontend.probes.timeline.ProbeTimeLineView;

import java.awt.event.ActionEvent;

public class ShowSelectedAction extends BaseProbeAction
{
	private ProbeTimeLineView view;

	public ShowSelectedAction(ProbeTimeLineView view)
	{
		super(view.getDetailView());
		this.view = view;
		// Both the kind and the node name have their first letter lowercased in the tooltip, while
		// the name keeps the kind as given, e.g. "Show Selected Request".
		ProbeSettings node = view.getDetailView().getNode();
		String kind = node.getSingularName();
		putValue(NAME, "Show Selected " + kind);
		putValue(SHORT_DESCRIPTION, "Show the selected " + StringUtils.uncapitalize(kind) + " in the " +
			StringUtils.uncapitalize(node.getName()) + " view");
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		view.showSelectedProbe();
	}
}
