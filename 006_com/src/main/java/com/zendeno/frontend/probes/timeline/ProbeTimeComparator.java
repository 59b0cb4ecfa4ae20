/*
 * Orders sample counters by ascending start time; the raw compare casts both arguments to
 * SampleCounter, so any other element type throws ClassCastException.
 */
package com.zendeno.frontend.probes.timeline;

import com.zendeno.core.model.SampleCounter;

import java.util.Comparator;

class ProbeTimeComparator implements Comparator
{
	final ProbeTimeLineView view;

	ProbeTimeComparator(ProbeTimeLineView view)
	{
		this.view = view;
	}

	public int compareProbes(SampleCounter a, SampleCounter b)
	{
		return compareLongs(a.getStartTime(), b.getStartTime());
	}

	/**
	 * Compares explicitly rather than subtracting, so a large difference between the two times
	 * cannot overflow the int result.
	 */
	private int compareLongs(long a, long b)
	{
		if (a > b)
			return 1;
		else if (a < b)
			return -1;
		else
			return 0;
	}

	@Override
	public int compare(Object a, Object b)
	{
		return compareProbes((SampleCounter) a, (SampleCounter) b);
	}
}
