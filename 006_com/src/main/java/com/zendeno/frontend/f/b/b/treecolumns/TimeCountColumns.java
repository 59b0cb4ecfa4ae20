package com.zendeno.frontend.f.b.b.treecolumns;

import com.zendeno.frontend.d.b.panels.CallTree;

/**
 * Column set that pairs the time metric with the invocation count metric, labelled "Inherent time"
 * and "Invocations".
 */
public class TimeCountColumns extends TimeColumnsBase
{
	public TimeCountColumns (TreeViewBase view_)
	{
		super (view_);
	}

	@Override
	protected final String inherentTimeName ()
	{
		return "Inherent time";
	}

	@Override
	protected final String invocationsName ()
	{
		return "Invocations";
	}

	@Override
	protected CallTree timeMetric ()
	{
		return CallTree.TIME;
	}

	@Override
	protected CallTree countMetric ()
	{
		return CallTree.COUNT;
	}
}
