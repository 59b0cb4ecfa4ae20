/*
 * Toolbar action for the time-resolved histogram. It needs a chrono heap and a snapshot that is
 * not external; otherwise it names one of two notice views.
 */
package com.zendeno.frontend.heap.views.actions;

import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.selection.view.ViewHost;

import javax.swing.Icon;

public class ChronoAction extends SelectionAction
{
	private static final Icon ICON = FrontendUtil.loadImage("heap_chrono_16.png");
	
	public ChronoAction(ViewHost host)
	{
		super(host, "chrono");
		putValue(NAME, "Time");
		putValue(SHORT_DESCRIPTION, "Show a time-resolved histogram of all objects in the current object set.");
		putValue(SMALL_ICON, ICON);
	}
	
	protected String getSizeMode()
	{
		FrontendFrame frame = (FrontendFrame) this.getView().getHeapWalker().getSession();
		// The external-snapshot check comes first, so it wins even when the session has a chrono
		// heap.
		if (frame.getSessionControl().isExternalSnapshot())
		{
			return this.getLabel() + "externalSnapshotNotice";
		}
		// Unlike the other notices, this one has no label prefix. Here super is SelectionAction,
		// so a snapshot being shown still gives "chronoselectionNotice".
		return frame.getActiveSession().isChronoHeap() ? super.getSizeMode() : "noChronoNotice";
	}
	
	public Object getExtra()
	{
		return "noChronoNotice";
	}
	
}
