/*
 * Exposes each QueueItem's payload field through the Accessor and DataProvider interfaces. Only
 * get and set reach the item, and any non-QueueItem key raises ClassCastException.
 */
package app.curve.segment;

import app.linked.Accessor;
import app.linked.DataProvider;

final class QueueItemAccessor implements Accessor, DataProvider
{
	public Object get(Object key)
	{
		return ((QueueItem) key).payload;
	}

	/**
	 * Returns false even when a payload is stored.
	 */
	public boolean isSet(Object key)
	{
		return false;
	}

	public double getDouble(Object key)
	{
		return 0.0;
	}

	public int getInt(Object key)
	{
		return 0;
	}

	public void set(Object key, Object val)
	{
		((QueueItem) key).payload = val;
	}

	public void setBoolean(Object key, boolean val) 
	{
	}

	public void setDouble(Object key, double val) 
	{
	}

	public void setInt(Object key, int val) 
	{
	}
}
