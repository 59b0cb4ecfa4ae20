/*
 * Sums the retained sizes of the objects in an IndexMap, skipping any object that has a dominator
 * of the map's class index above it. Retained sizes nested under another counted object are
 * therefore not added twice. Callers build the map with create, fill it with put, then call
 * calculateSize. calculateSize calls the callback once per object.
 */
package com.zendeno.core.e.heapquery;

import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.storage.array.IntQueue;
import com.zendeno.core.engine.storage.array.PackedArrayStore;
import com.zendeno.core.io.tree.DominatorTree;
import com.zendeno.core.util.bits.IntBitSet;
import com.zendeno.core.util.bits.IntSet;

import java.io.IOException;

public class SizeCalculator {

	public static interface StepCallback {
		void onStep();
	}

	private final HeapAnalysis snapshot;
	private final PackedArrayStore store;
	private final IndexMap index;

	public SizeCalculator(HeapAnalysis snapshot, PackedArrayStore store, IndexMap index) {
		super();
		this.snapshot = snapshot;
		this.store = store;
		this.index = index;
	}
	
	public long calculateSize(StepCallback callback) throws IOException {
		long total = 0;

		// An object's retained size is only added if none of its dominators
		// has the class index or lies below such a dominator
		final IntSet nodeLevels = new IntBitSet();
		final IntSet nonUnique = new IntBitSet();
		try (IntQueue queue = new IntQueue()) {
			DominatorTree tree = snapshot.getDominatorTree();

			// Suppose object A is dominated by B, and B by a root whose dominator is -1. If B has
			// the class index, A is skipped and B goes into nonUnique, so later objects under B
			// stop at their first step. Otherwise A's retained size is added and B and the root
			// join nodeLevels, which ends later walks there early.
			int classIndex = index.getClassIndex();
			int max = index.size();
			for (int i = 0; i < max; i++) {
				callback.onStep();
				int next = index.get(i);
				// walk up the dominator chain

				int parent = tree.getDominator(next);
				boolean unique = true;
				while (parent > -1) {
					// The queue collects the chain walked so far, so the whole chain can be
					// recorded in one of the two sets.
					queue.add(parent);

					if (nonUnique.contains(parent) || store.classIndexOf(parent) == classIndex) {
						unique = false;

						while (!queue.isEmpty()) {
							nonUnique.add(queue.poll());
						}
						break;
					} else {
						if (nodeLevels.contains(parent)) {
							break;
						}

						parent = tree.getDominator(parent);
					}
				}

				if (unique) {
					total += snapshot.getRetainedSize(next);

					while (!queue.isEmpty()) {
						nodeLevels.add(queue.poll());
					}
				}
			}
		}

		return total;
	}
	
	/**
	 * Holds the object ids to sum together with the class index used to cut off nested objects.
	 */
	public static abstract class IndexMap {
		int classIndex;

		private IndexMap(int classIndex) {
			this.classIndex = classIndex;
		}
		public int getClassIndex() {
			return classIndex;
		}
		
		public abstract int size();
		public abstract int get(int index);
		public abstract void put(int value);
	}

	/**
	 * Ignores the index argument and returns -1 until put is called; a later put replaces the
	 * value.
	 */
	private static class SingleIndex extends IndexMap {
		int value = -1;

		private SingleIndex(int classIndex) {
			super(classIndex);
		}

		@Override
		public int get(int index) {
			return value;
		}

		@Override
		public void put(int value) {
			this.value = value;
		}

		@Override
		public int size() {
			return 1;
		}

	}
	
	private static class ArrayIndex extends IndexMap {
		private final int[] values;
		private int writeIndex;

		/**
		 * Slots that were never filled read as 0. A put past the array length throws
		 * ArrayIndexOutOfBoundsException.
		 */
		private ArrayIndex(int classIndex, int size) {
			super(classIndex);
			values = new int[size];
		}

		@Override
		public int get(int index) {
			return values[index];
		}

		@Override
		public void put(int value) {
			values[writeIndex++] = value;
		}

		@Override
		public int size() {
			return values.length;
		}
	}

	private static class LongIndex extends IndexMap {
		private final PackedArrayStore.LongArray values;
		private int writeIndex;

		private LongIndex(int classIndex, int size) {
			super(classIndex);
			values = new PackedArrayStore.LongArray(size);
		}

		@Override
		public int get(int index) {
			return values.get(index);
		}

		@Override
		public void put(int value) {
			if (writeIndex >= values.length()) {
				throw new IndexOutOfBoundsException();
			}
			values.set(writeIndex++, value);
		}
		@Override
		public int size() {
			return (int) values.length();
		}
	}

	/**
	 * A size of 1 gives SingleIndex and 2 to 19 give ArrayIndex. Any other size, including 0,
	 * gives LongIndex.
	 */
	public static IndexMap create(int classIndex, int size) {
		if (size == 1) {
			return new SingleIndex(classIndex);
		} else if (size < 20) {
			return new ArrayIndex(classIndex, size);
		} else {
			return new LongIndex(classIndex, size);
		}
	}

}
