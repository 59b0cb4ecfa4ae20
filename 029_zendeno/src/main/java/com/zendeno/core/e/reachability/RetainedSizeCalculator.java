/*
 * Sums the retained sizes of a list of heap ids, leaving out any id with a dominator that is
 * already covered so that nested retained sets are not counted twice. IndexList holds the ids
 * together with an offset, and refIndex maps heap ids to such offsets. An id is dropped when one
 * of its dominators maps to the list's offset, or leads to such a dominator. create picks the list
 * type by count: one slot, a Java int array below 20 ids, or an IntNativeArray above that.
 */
package com.zendeno.core.e.reachability;

import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.e.dominator.DominatorFile;
import com.zendeno.core.offheap.IntNativeArray;
import com.zendeno.core.offheap.IntStack;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.io.IOException;

public class RetainedSizeCalculator {
    private final AbstractHeapAnalysis heap;
    /**
     * Read by heap id. A dominator whose value equals the list's offset excludes every listed
     * object below it in the dominator tree.
     */
    private final IntNativeArray refIndex;
    /**
     * Ids to sum; they must be filled through add before sumDominatorRoots runs.
     */
    private final IndexList objects;
    
    public RetainedSizeCalculator(AbstractHeapAnalysis heap, IntNativeArray levels, IndexList objects) {
        this.heap = heap;
        this.refIndex = levels;
        this.objects = objects;
    }
    
    public interface ProgressListener {
        void step();
    }
    
    /**
     * Sums the retained sizes of the listed objects, leaving out those with a dominator
     * that is mapped to the list's offset.
     */
    public long sumDominatorRoots(ProgressListener progress) throws IOException {
        long size = 0;
        IntSet seen = new IntOpenHashSet();
        IntSet inPath = new IntOpenHashSet();
        try (final IntStack path = new IntStack()) {
            DominatorFile dominatorFile = heap.getDominatorTree();
            int count = objects.size();
            int levelHeapId = objects.getOffset();
            for (int i = 0; i < count; i++) {
                progress.step();
                int id = objects.get(i);
                int domId = dominatorFile.getDominator(id);

                boolean add = true;
                // Climbs the dominator chain until a negative id ends it; the object itself is
                // never pushed, only its dominators.
                while (domId > -1) {
                    path.push(domId);
                    // Example: if A and B are listed, A's entry is the offset and A dominates B,
                    // then B's climb stops at A and B is not added. A is added as long as none of
                    // its own dominators hits.
                    if (seen.contains(domId) || refIndex.get(domId) == levelHeapId) {
                        add = false;
                        break;
                    }

                    // A dominator already on a chain that ended without exclusion means the rest
                    // of the chain is known clean, so the object is kept.
                    if (inPath.contains(domId)) {
                        break;
                    }
                    domId = dominatorFile.getDominator(domId);
                }

                // Each dominator visited is cached in inPath or seen according to the outcome, so
                // later chains through it stop at once.
                while (!path.isEmpty()) {
                    int pathId = path.pop();
                    if (add) {
                        inPath.add(pathId);
                    } else {
                        seen.add(pathId);
                    }
                }

                if (add) {
                    size += heap.getRetainedSize(id);
                }
            }
        }
        return size;
    }
    
    /**
     * Creates an empty list of the given capacity. A count of 0 gives an ArrayIndexList of size 0.
     */
    public static IndexList create(int levelHeapId, int count) {
        if (count == 1) {
            return new SingleIndexList(levelHeapId);
        } else if (count < 20) {
            return new ArrayIndexList(levelHeapId, count);
        } else {
            return new BitmapIndexList(levelHeapId, count);
        }
    }
    
    public static abstract class IndexList {

        int offset;
        
        private IndexList(int offset) {
            this.offset = offset;
        }
        
        public int getOffset() {
            return offset;
        }
        
        public abstract int size();

        public abstract int get(int index);
        
        public abstract void add(int id);
    }

    private static class SingleIndexList extends IndexList {

        /**
         * Stays -1 until add is called; get ignores the index, and a later add replaces the value.
         */
        int value = -1;
        
        private SingleIndexList(int offset) {
            super(offset);
        }

        @Override
        public int get(int index) {
            return value;
        }

        @Override
        public void add(int id) {
            value = id;
        }

        @Override
        public int size() {
            return 1;
        }
    }
    
    private static class ArrayIndexList extends IndexList {

        private final int[] ids;
        private int index;
        
        private ArrayIndexList(int offset, int count) {
            super(offset);
            this.ids = new int[count];
        }

        @Override
        public int get(int index) {
            return ids[index];
        }

        @Override
        public void add(int id) {
            // Adding more than count ids throws ArrayIndexOutOfBoundsException, and slots not yet
            // filled read as 0.
            ids[index++] = id;
        }

        @Override
        public int size() {
            // Capacity given at construction, not the number of ids added so far.
            return ids.length;
        }
    }

    private static class BitmapIndexList extends IndexList {

        private final IntNativeArray ids;
        private int index;

        private BitmapIndexList(int offset, int count) {
            super(offset);
            this.ids = new IntNativeArray.AutoFreeIntArray(count);
        }

        @Override
        public int get(int index) {
            return ids.get(index);
        }

        @Override
        public void add(int id) {
            // Adding past the capacity given at construction throws.
            if (index >= ids.size()) {
                throw new IndexOutOfBoundsException();
            }

            ids.set((long) index++, id);
        }

        @Override
        public int size() {
            return (int) ids.size();
        }
    }
}
