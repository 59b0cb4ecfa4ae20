/*
 * Keeps numbers in memory in an IdSet tree, with offset access and slot access both handled by
 * that tree. Every write casts the value to int, so only the low 32 bits are kept.
 */
package com.zendeno.core.cache;

import com.zendeno.core.util.primitive.longs.AbstractLongStore;
import com.zendeno.core.util.primitive.longs.AllocTree;
import com.zendeno.core.util.primitive.longs.IdSet;

public class MemoryLongStore extends AbstractLongStore
{
	private AllocTree tree = new IdSet();

	public long readAt(int offset)
    {
	    return tree.get(offset);
    }

	public long writeAt(int offset, long value)
    {
	    return tree.set(offset, (int) value);
    }

	public int size()
    {
		return tree.size();
    }

	@Override
	public void clearAll()
	{
		tree.clear();
	}

	@Override
	public long readSlot(int slot)
	{
		return tree.readSlot(slot);
	}

	@Override
	public void writeSlot(int slot, long value)
	{
		tree.writeSlot(slot, (int) value);
	}

	@Override
	public void trim()
	{
		tree.trim();
	}
}
