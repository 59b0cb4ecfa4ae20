/*
 * Spot list for allocation call paths, differing from SpotListBase only in calling its spot an
 * allocation spot.
 */
package com.zendeno.frontend.j.allocationview;

import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.views.analysis.calltree.SpotListBase;

public class AllocationSpotList extends SpotListBase
{
	public AllocationSpotList(SessionFrame frame)
	{
		super(frame);
	}

	@Override
	protected String getSpotName()
	{
		return "allocation spot";
	}
}
