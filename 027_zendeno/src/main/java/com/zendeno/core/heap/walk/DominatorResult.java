package com.zendeno.core.heap.walk;

import com.zendeno.core.data2.AbstractHeapReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The dominator tree of a heap dump as the dominator computation leaves it: for each object index
 * its immediate dominator and the indexes of the objects it dominates directly.
 */
public class DominatorResult
{
	private static final int[] NONE = new int[0];

	private final AbstractHeapReader snapshot;
	private Map<Integer, int[]> children = new HashMap<Integer, int[]>();
	private Map<Integer, Integer> dominators = new HashMap<Integer, Integer>();

	public DominatorResult(AbstractHeapReader snapshot)
	{
		this.snapshot = snapshot;
	}

	/**
	 * Stores the entry of one object index: its immediate dominator's index and its children.
	 */
	public void addEntry(int index, int dominator, int[] dominated)
	{
		dominators.put(Integer.valueOf(index), Integer.valueOf(dominator));
		children.put(Integer.valueOf(index), dominated == null ? NONE : dominated);
	}

	/**
	 * Called once every entry is added; the tree is not changed afterwards.
	 */
	public void finish()
	{
	}

	/**
	 * The indexes of the objects the object of the id dominates directly; none for an unknown id.
	 */
	public int[] getChildren(long id) throws IOException
	{
		int[] result = children.get(Integer.valueOf(snapshot.getReferrerCount(id)));
		return result == null ? NONE : result;
	}

	/**
	 * The index of the immediate dominator of the object index, or -1 when it has none.
	 */
	public int getDominator(int index)
	{
		Integer d = dominators.get(Integer.valueOf(index));
		return d == null ? -1 : d.intValue();
	}

	public void dispose()
	{
		children.clear();
		dominators.clear();
	}
}
