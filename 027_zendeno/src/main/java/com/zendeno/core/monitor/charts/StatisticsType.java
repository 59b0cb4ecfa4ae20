/*
 * Lists the chart kinds, each with a display title, the chart class to build and a telemetry name,
 * and builds a chart for a kind by reflection. It also decides which kinds are offered and which
 * need data version 14 or later.
 */
package com.zendeno.core.monitor.charts;

import com.zendeno.core.telemetry.ChartHost;

public enum StatisticsType
{
	HEAP_STATISTICS("Memory", HeapStatistics.class, "TelemetryHeap"),
	OBJECT_STATISTICS("Recorded Objects", ObjectStatistics.class, "TelemetryObjects"),
	RECORDED_THROUGHPUT("Recorded Throughput", ObjectCountChart.class, "TelemetryThroughput"),
	CLASS_STATISTICS("Classes", ClassCountChart.class, "TelemetryClasses"),
	THREAD_STATISTICS("Threads", ThreadStatistics.class, "TelemetryThreads"),
	GC_STATISTICS("GC Activity", GroupedChart.class, "TelemetryGC"),
	CPU_LOAD("CPU Load", CpuLoadChart.class, "TelemetryCPU"),
	CUSTOM_TELEMETRY("Custom Telemetry", null, null),
	CLASS_TRACKER("Class Tracker", NamedChart.class, "ClassTracker"),
	;

	private String title;
	@SuppressWarnings("rawtypes")
	private Class<? extends BaseChart> statisticsClass;
	private String telemetryName;

	/**
	 * Returns a new array on each call, leaving out CUSTOM_TELEMETRY and CLASS_TRACKER.
	 */
	public static StatisticsType[] getVisibleTypes()
	{
		return new StatisticsType[] {
			HEAP_STATISTICS, OBJECT_STATISTICS, RECORDED_THROUGHPUT, CLASS_STATISTICS, THREAD_STATISTICS, GC_STATISTICS, CPU_LOAD
		};
	}

	private StatisticsType(String s, @SuppressWarnings("rawtypes") Class<? extends BaseChart> statisticsClass, String telemetryName)
	{
		this.title = s;
		this.statisticsClass = statisticsClass;
		this.telemetryName = telemetryName;
	}

	public String getTitle()
	{
		return title;
	}

	public String getTelemetryName()
	{
		return telemetryName;
	}

	/**
	 * Calls the chart class's public constructor that takes a ChartHost. Any failure, including a
	 * kind whose class is null, is rethrown wrapped in a RuntimeException.
	 */
	public BaseChart createStatistics(ChartHost session)
	{
		try
		{
			return statisticsClass.getConstructor(new Class[] { ChartHost.class }).newInstance(
					new Object[] { session });
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public String toString()
	{
		return title;
	}

	/**
	 * Returns <code>true</code> if this statistics type is supported by the given
	 * data version.
	 */
	public boolean isSupported(int version)
	{
		// GC activity and CPU load need version 14 or later; every other kind works with any
		// version.
		if (this == GC_STATISTICS || this == CPU_LOAD)
			return version >= 14;
		return true;
	}
}
