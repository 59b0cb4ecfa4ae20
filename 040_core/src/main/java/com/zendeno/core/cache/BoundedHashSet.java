/*
 * A hash set whose add throws BoundedSetFullException when maxSize elements are stored and a new
 * element arrives; a maxSize of zero or less leaves it unbounded.
 */
package com.zendeno.core.cache;

import java.util.HashSet;

public class BoundedHashSet<T> extends HashSet<T>
{
	private int maxSize;
	private int freeAdds;

	public BoundedHashSet(int maxSize, int freeAdds)
	{
		this.maxSize = maxSize;
		this.freeAdds = freeAdds;
	}

	@Override
	public boolean add(T e)
	{
		// the first freeAdds additions are accepted without being stored
		if (freeAdds > 0) {
			-- freeAdds;
			return true;
		}
		// At the limit, re-adding a stored element still passes and returns false without growing
		// the set.
		if (maxSize <= 0 || size() != maxSize || contains(e))
			return super.add(e);
		else
			throw new BoundedSetFullException();
	}

	public static class BoundedSetFullException extends RuntimeException
	{}
}
