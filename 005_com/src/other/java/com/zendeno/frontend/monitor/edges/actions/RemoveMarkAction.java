/*
 * Action that removes a mark from the locking history graph. It starts disabled, uses the shared
 * remove icon and takes its texts from the general frontend messages rather than the monitor ones;
 * isSelectedByDefault returns true.
 */
package com.zendeno.frontend.monitor.edges.actions;

import com.zendeno.frontend.Icons;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.lockgraph.LockingHistoryGraph;
import com.zendeno.frontend.graph.view.DisabledByDefaultAction;

public class RemoveMarkAction extends DisabledByDefaultAction
{
	public RemoveMarkAction(LockingHistoryGraph view)
	{
		super(view);
		setName4(FrontendMessages.getMessage("remove.mark.action"));
		putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("remove.mark.description"));
		putValue(SMALL_ICON, Icons.REMOVE_ICON);
		setToolbarText(FrontendMessages.getMessage("remove.mark.toolbar"));
		setEnabled(false);
	}

	@Override
	public boolean isSelectedByDefault()
	{
		return true;
	}

	@Override
	public boolean newToggleButton()
	{
		return false;
	}
}
