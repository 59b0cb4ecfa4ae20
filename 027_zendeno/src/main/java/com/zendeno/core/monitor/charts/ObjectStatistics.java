/*
 * Charts recorded object counts as three series, total, non-arrays and arrays, filled from each
 * class-load reply.
 */
package com.zendeno.core.monitor.charts;

import com.zendeno.core.comm.reply.ClassLoadResponse;
import com.zendeno.core.telemetry.ChartHost;
import com.zendeno.core.telemetry.Series;

import java.awt.Color;

public class ObjectStatistics extends BaseChart
{
	/**
	 * Codes 1 to 3 are the keys the container uses to store and look up each series, so they must
	 * stay distinct.
	 */
	private enum ObjectKind implements Metric
    {
		TOTAL("Total number of objects", "total", new Color(255, 0, 0), 1),
		NON_ARRAYS("Non-arrays", "nonarrays", new Color(0, 255, 0), 2),
		ARRAYS("Arrays", "arrays", new Color(0, 0, 255), 3);

		private String label, key;
		private Color color;
		private Integer id;

		private ObjectKind(String label, String key, Color color, int id)
		{
			this.label = label;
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

	public ObjectStatistics(ChartHost session)
	{
		super(session, StatisticsType.OBJECT_STATISTICS);
	}

	@Override
	public Metric getDefaultSeries()
	{
		return ObjectKind.TOTAL;
	}

	protected void initSeries()
	{
		addSeries(new Series(this, ObjectKind.TOTAL));
		addSeries(new Series(this, ObjectKind.NON_ARRAYS));
		addSeries(new Series(this, ObjectKind.ARRAYS));
	}

	protected void update(ClassLoadResponse statsReply)
	{
		int[] times = statsReply.getTimes();
		int[] nonArrays = statsReply.getNonArrayCounts();
		int[] arrays = statsReply.getArrayCounts();
		// Total is the non-array count plus the array count per sample, e.g. 40 and 10 give 50.
		// Cloning leaves the non-array array itself intact, and the array counts must be at least
		// as long as the non-array counts.
		int[] total = nonArrays.clone();
		for (int i = 0; i < total.length; i++)
			total[i] += arrays[i];
		getSeries(ObjectKind.TOTAL).add(total, times);
		getSeries(ObjectKind.NON_ARRAYS).add(nonArrays, times);
		getSeries(ObjectKind.ARRAYS).add(arrays, times);
	}
}
