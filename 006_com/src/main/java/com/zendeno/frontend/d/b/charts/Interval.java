package com.zendeno.frontend.d.b.charts;

/**
 * A selected range of an interval selection graph, from start to end (start is not greater than
 * end). Intervals that overlap or touch are merged into one.
 */
public class Interval
{
	private int start;
	private int end;

	public Interval(int start, int end)
	{
		this.start = start;
		this.end = end;
	}

	public int getStart()
	{
		return start;
	}

	public int getEnd()
	{
		return end;
	}

	/**
	 * True when the two ranges share at least one point; ranges that only touch also overlap.
	 */
	public boolean overlaps(Interval other)
	{
		return start <= other.end && other.start <= end;
	}

	/**
	 * Widens this interval so that it also covers the other one.
	 */
	public void merge(Interval other)
	{
		start = Math.min(start, other.start);
		end = Math.max(end, other.end);
	}
}
