/*
 * A list whose single-element add throws BoundedListFullException once size reaches capacity; a
 * capacity of zero or less leaves it unbounded.
 */
package com.zendeno.core.cache;

import java.util.ArrayList;

public class BoundedArrayList<T> extends ArrayList<T>
{
	private int capacity;

	public BoundedArrayList(int capacity)
    {
	    super();
	    this.capacity = capacity;
    }

	@Override
	public boolean add(T e)
	{
		if (capacity > 0 && size() == capacity)
			throw new BoundedListFullException();
		else
			return super.add(e);
	}

	public void setCapacity(int capacity)
    {
	    this.capacity = capacity;
    }
	
	public static class BoundedListFullException extends RuntimeException {}
}
