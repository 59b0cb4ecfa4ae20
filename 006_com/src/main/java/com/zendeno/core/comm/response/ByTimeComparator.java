/*
 * Orders MonitorRecord objects by ascending getTime using Long.compare; MonitorInfo uses it to
 * sort its monitor list before the owner sweep.
 */
package com.zendeno.core.comm.response;

import com.zendeno.core.model.MonitorRecord;

import java.util.Comparator;

class ByTimeComparator implements Comparator
{
	final MonitorInfo owner;

	ByTimeComparator(MonitorInfo mi)
	{
		owner = mi;
	}

	public int compareTimes(MonitorRecord entry, MonitorRecord entry2)
	{
		return Long.compare(entry.getTime(), entry2.getTime());
	}

	@Override
	public int compare(Object o1, Object o2)
	{
		return compareTimes((MonitorRecord) o1, (MonitorRecord) o2);
	}
}
