/*
 * Exposes a series as a DataPoint list, with a builder making one from points and an int.
 */
package com.zendeno.core.profile;

import java.util.List;

public interface SeriesData
{
	List<DataPoint> getPoints();

	int size();

	public static interface SeriesBuilder<T extends SeriesData>
	{
		T build(List<DataPoint> param1List, int param1Int);
	}
}
