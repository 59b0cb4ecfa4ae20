/*
 * Charts thread counts by state (runnable, waiting, blocked and net I/O) plus their total, filled
 * from each class-load reply. The chart reports itself as always visible but not available.
 */
package com.zendeno.core.monitor.charts;

import com.zendeno.core.comm.reply.ClassLoadResponse;
import com.zendeno.core.model.ColorSource;
import com.zendeno.core.telemetry.ChartHost;
import com.zendeno.core.telemetry.Series;

import java.awt.Color;

public class ThreadStatistics extends BaseChart
{
	/**
	 * Codes, not declaration order, key the series; the display order comes from the insertion
	 * order in initSeries.
	 */
	private enum ThreadKind implements Metric
    {
		TOTAL("Total number of threads", "total", Color.BLACK, 1),
		RUNNABLE("Runnable threads", "runnable", ColorSource.RUNNABLE_COLOR, 2),
		BLOCKED("Blocked threads", "waiting", ColorSource.BLOCKED_COLOR, 4),
		NETIO("Threads in Net I/O", "netio", ColorSource.NET_IO_COLOR, 5),
		WAITING("Waiting threads", "waiting", ColorSource.WAITING_COLOR, 3);

		private String label, key;
		private Color color;
		private Integer id;

		private ThreadKind(String s, String key, Color color, int id)
		{
			this.label = s;
			this.key = key;
			this.color = color;
			this.id = Integer.valueOf(id);
		}

		public String toString()
		{
			return label;
		}

		public Color getColor()
		{
			return color;
		}

		public String getLabel()
		{
			return label;
		}

		public String getKey()
		{
			return key;
		}

		public Integer getCode()
		{
			return id;
		}
	}

	public ThreadStatistics(ChartHost session)
	{
		super(session, StatisticsType.THREAD_STATISTICS);
	}

	@Override
	public Metric getDefaultSeries()
	{
		return ThreadKind.TOTAL;
	}

	public boolean isAlwaysVisible()
	{
		return true;
	}

	@Override
	public boolean isAvailable()
	{
		return false;
	}

	@Override
	protected void initSeries()
	{
		addSeries(new Series(this, ThreadKind.TOTAL));
		addSeries(new Series(this, ThreadKind.RUNNABLE));
		// The blocked and net I/O series declare a minimum data version of 14, which the container
		// checks before reading their saved data.
		addSeries(new Series(this, ThreadKind.BLOCKED).setMinVersion(14));
		addSeries(new Series(this, ThreadKind.NETIO).setMinVersion(14));
		addSeries(new Series(this, ThreadKind.WAITING));
	}

	@Override
	protected void update(ClassLoadResponse response)
	{
		int[] times = response.getTimes();
		int[] runnable = response.getRunnableThreads();
		int[] waiting = response.getWaitingThreads();
		int[] blocked = response.getBlockedThreads();
		int[] netio = response.getNetIoThreads();
		// Total is the sum of the four state counts per sample, e.g. 5 runnable, 3 waiting, 1
		// blocked and 0 net I/O give 9. The clone keeps the runnable array itself unchanged, and
		// the other three arrays must be at least as long.
		int[] total = runnable.clone();
		for (int i = 0; i < total.length; i++)
			total[i] += waiting[i] + blocked[i] + netio[i];
		getSeries(ThreadKind.TOTAL).add(total, times);
		getSeries(ThreadKind.WAITING).add(waiting, times);
		getSeries(ThreadKind.BLOCKED).add(blocked, times);
		getSeries(ThreadKind.NETIO).add(netio, times);
		getSeries(ThreadKind.RUNNABLE).add(runnable, times);
	}
}
