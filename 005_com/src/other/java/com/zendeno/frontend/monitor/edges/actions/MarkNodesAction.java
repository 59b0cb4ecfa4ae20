/*
 * Action that marks nodes of interest in the locking history graph. It carries a name, tooltip and
 * toolbar text from the monitor messages, plus 16 and 24 pixel icons.
 */
package com.zendeno.frontend.monitor.edges.actions;

import com.zendeno.frontend.Icons;
import com.zendeno.frontend.monitors.MonitorMessages;
import com.zendeno.frontend.lockgraph.LockingHistoryGraph;
import com.zendeno.frontend.graph.view.DisabledByDefaultAction;

import javax.swing.Icon;

public class MarkNodesAction extends DisabledByDefaultAction
{
	private static final Icon MARK_ICON_SMALL = Icons.loadIcon("mark_16.png");
	private static final Icon MARK_ICON_LARGE = Icons.loadIcon("mark_24.png");

	public MarkNodesAction(LockingHistoryGraph view)
	{
		super(view);
		setName4(MonitorMessages.getMessage("mark.nodes.of.interest.action"));
		putValue(SHORT_DESCRIPTION, MonitorMessages.getMessage("mark.nodes.of.interest.description"));
		putValue(SMALL_ICON, MARK_ICON_SMALL);
		// The 24 pixel icon is stored under the plain key largeIcon, alongside the standard small
		// icon.
		putValue("largeIcon", MARK_ICON_LARGE);
		setToolbarText(MonitorMessages.getMessage("mark.nodes.of.interest.toolbar"));
		// Explicitly enabled once fully configured.
		setEnabled(true);
	}

	@Override
	public boolean newToggleButton()
	{
		return false;
	}
}
