/*
 * Exposes a MemoryLongStorage through the AbstractLongArray operations by forwarding each call to
 * it.
 */
package com.zendeno.core.storage;

import com.zendeno.core.data.util.longs.AbstractLongArray;
import com.zendeno.core.data.util.longs.LongStorage;
import com.zendeno.core.data.util.longs.MemoryLongStorage;

public class LongStorageAdapter extends AbstractLongArray
{
	private LongStorage delegate;

	public LongStorageAdapter()
	{
		delegate = new MemoryLongStorage();
	}

	public long readEntry(int index)
	{
		return delegate.get(index);
	}

	public long writeEntry(int index, long item)
	{
		// The item is narrowed with an int cast, keeping only its low 32 bits, and the result is
		// widened back to long; putEntry narrows the same way.
		return (long) delegate.set(index, (int) item);
	}

	@Override
	public int size()
	{
		return delegate.size();
	}

	@Override
	public void clear()
	{
		delegate.clear();
	}

	@Override
	public long lookup(int key)
	{
		return delegate.find(key);
	}

	@Override
	public void putEntry(int index, long item)
	{
		delegate.put(index, (int) item);
	}

	@Override
	public void compact()
	{
		delegate.compact();
	}
}
