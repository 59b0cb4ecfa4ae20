/*
 * Embedded filter panel that stores the last ClassSelection passed to applyCallTreeFilter and
 * hands it back from commitModelItems, which returns null until a filter has been applied. Dropped
 * names are declined.
 */
package com.zendeno.frontend.j.allocationview;

import com.zendeno.core.calltree.ClassSelection;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.CallTreeFilterPanel;

import java.util.List;

public class ClassFilterPanel extends CallTreeFilterPanel<SessionFrame>
{
	private ClassSelection filter;

	public ClassFilterPanel(SessionFrame frame)
	{
		super(frame);
	}

	public ClassSelection commitModelItems()
	{
		return filter;
	}

	@Override
	protected void applyCallTreeFilter(ClassSelection cts)
	{
		filter = cts;
	}

	@Override
	protected boolean handleDroppedNames(List<String> dropped)
	{
		return false;
	}

	@Override
	protected boolean isEmbedded()
	{
		return true;
	}
}
