/*
 * Immutable integer x/y point, with a raw Comparator that orders points by x only, so points with
 * equal x compare as equal whatever their y.
 */
package com.zendeno.core.profile;

import java.util.Comparator;

public class DataPoint
{
	private final int x;
	private final int y;

	public DataPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return this.x;
	}

	public int getY() {
		return this.y;
	}

	public static class DataPointComparator implements Comparator
	{
		public int compareX(DataPoint o1, DataPoint o2) {
			return Integer.compare(o1.getX(), o2.getX());
		}

		@Override
		public int compare(Object o1, Object o2) {
			// Arguments that are not DataPoints throw ClassCastException.
			return compareX((DataPoint) o1, (DataPoint) o2);
		}
	}
}
