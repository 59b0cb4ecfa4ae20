/*
 * Toolbar action labelled from the probe node's singular name that, when triggered, asks the
 * time-line view to show the events for the selected row; with no row selected it does nothing.
 */
package com.zendeno.frontend.probes.timeline.action;

import com.welneria.framework.platform.StringUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.probes.timeline.ProbeTimeLineView;

import java.awt.event.ActionEvent;

public class ShowEventsAction extends ToolbarAction
{
	private ProbeTimeLineView view;

	public ShowEventsAction(ProbeTimeLineView view)
	{
		this.view = view;
		// The name keeps the kind as given while the tooltip lowercases its first letter, so a
		// kind "Request" yields "Show Events For Selected Request" and "...the selected
		// request...".
		String kind = view.getDetailView().getNode().getSingularName();
		putValue(NAME, "Show Events For Selected " + kind);
		putValue(SHORT_DESCRIPTION, "Show the events for the selected " + StringUtils.uncapitalize(kind) +
			" in the events view");
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		view.showEventsForSelected();
	}
}
