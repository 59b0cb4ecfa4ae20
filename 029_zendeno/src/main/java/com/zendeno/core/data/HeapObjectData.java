/*
 * Reads a map from object id to call tree. While a boolean reads true, an int id is read, and a
 * second boolean says whether the tree's children follow.
 */
package com.zendeno.core.data;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import com.zendeno.agent.io.DataReader;
import com.zendeno.core.heap2.CallTreeNode2;

import java.io.IOException;

/**
 * Maps object ids to their object trees.
 *
 */
public class HeapObjectData extends ProfilingData {

	private final Int2ObjectOpenHashMap<CallTreeNode2> objects = new Int2ObjectOpenHashMap<>();

	public Int2ObjectOpenHashMap<CallTreeNode2> getObjects() {
		return objects;
	}

	@Override
	public void read(DataReader dr, int protocolVersion) throws IOException {
		while (dr.readBoolean()) {
			int objectId = dr.readInt();
			// Every object gets a root even without children, and a repeated id replaces the
			// earlier tree.
			CallTreeNode2 tree = new CallTreeNode2(0, (short) 0);
			if (dr.readBoolean()) {
				tree.readChildren(dr, null);
			}
			objects.put(objectId, tree);
		}
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public boolean hasResult() {
		return true;
	}
}
