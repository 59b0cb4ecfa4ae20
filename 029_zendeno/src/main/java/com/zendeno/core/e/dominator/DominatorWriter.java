/*
 * Writes the dominator tree file that DominatorFile reads, one record per position: the dominator
 * minus 2, a child count and the child ids. Each record's start is stored in the offset table. The
 * method takes two parallel arrays: doms holds node ids and dominators holds shifted dominators.
 * The child lookups binary search the dominators array, so it is treated as sorted by dominator
 * value. Cancelling stops the write and deletes the partial file.
 */
package com.zendeno.core.e.dominator;

import com.zendeno.agent.io.ChunkOutputStream;
import com.zendeno.agent.util.BufferedFileStream;
import com.zendeno.core.memory.DataWriters;
import com.zendeno.core.engine.memory.arrays.ArrayOps;
import com.zendeno.core.engine.memory.arrays.IndexedIntArray;
import com.zendeno.core.offheap.IntNativeArray;
import com.zendeno.core.array.memory.IntResultArray;
import com.zendeno.core.model.analysis.CancelledException;

import java.io.DataOutput;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class DominatorWriter {

    public static void write(ProgressListener listener, File file, IntResultArray offsets, IntNativeArray dominators, IntNativeArray doms, IntResultArray domTree) throws IOException {
        ChunkOutputStream out = new ChunkOutputStream(new BufferedFileStream(new FileOutputStream(file)));
        DataOutput stream = DataWriters.wrap(out);
        try {
            long heap_size = doms.size();
            // Starts at position 1, and the child scans never go below 1, so position 0 is never
            // written.
            for (int node = 1; node < heap_size; node++) {
                listener.progress(100L * node / heap_size);
                // Position 1 is written first, so its record starts the file, which is where
                // DominatorFile.getChildren looks for node -1. Only its children are reordered,
                // keyed by their domTree values through IndexedIntArray and ArrayOps.sortInto.
                if (node == 1) {
                    try (IntNativeArray childrenOf = sliceChildren(doms, dominators, doms.get(node))) {

                        try (IndexedIntArray indexedIntArray = new IndexedIntArray(childrenOf.size())) {

                            for (int i = 0; i < childrenOf.size(); i++) {
                                indexedIntArray.set(i, domTree.getLong(childrenOf.get(i)));
                            }

                            ArrayOps.sortInto(indexedIntArray, childrenOf);
                        }

                        int domCount = doms.get(node);

                        // A negative id gets no offset entry.
                        if (domCount >= 0) {
                            offsets.setLong(domCount, out.getPosition());
                        }
                        stream.writeInt(dominators.get(node) - 2);


                        stream.writeInt((int) childrenOf.size());
                        for (int i = 0; i < childrenOf.size(); i++) {
                            stream.writeInt(childrenOf.get(i));
                        }
                    }
                } else {
                    int domCount = doms.get(node);
                    // Other positions use a ChildRange view over the same array, so their children
                    // are written in stored order without a copy.
                    ChildRange range = childRange(doms, dominators, doms.get(node));

                    if (domCount >= 0) {
                        offsets.setLong(domCount, out.getPosition());
                    }
                    stream.writeInt(dominators.get(node) - 2);

                    int count = range.count();
                    stream.writeInt(count);
                    for (int i = 0; i < count; i++) {
                        stream.writeInt(range.get(i));
                    }
                }
            }

            out.close();

        } catch (CancelledException e) {
            try {
                out.close();
            } catch (IOException ignore) {

            }
            if (!file.delete()) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                    e.printStackTrace();
                }
                if (!file.delete()) {
                    file.deleteOnExit();
                }
            }
            throw e;
        }

    }

    /**
     * Searches its second argument and slices its first. The children of a node are the run of
     * entries equal to node + 2, found by binary search and then widened in both directions.
     * Example: searched values [x,3,3,5] with node 1 give the run from 1 to 3, end exclusive. A
     * negative search result means no children, which returns an empty array.
     */
    private static IntNativeArray sliceChildren(IntNativeArray dominators, IntNativeArray doms, int node) {
        node += 2;
        int start = (int) ArrayOps.binarySearch(doms, node);

        if (start < 0) {
            return new IntNativeArray(0);
        }

        int left = start;

        while (left > 1 && doms.get(left - 1) == node)
            left--;

        int right = start;
        while (right < doms.size() && doms.get(right) == node)
            right++;

        return (IntNativeArray) dominators.slice(left, right);
    }

    /**
     * Same search as sliceChildren, but returns the bounds as a ChildRange instead of a slice.
     */
    private static ChildRange childRange(IntNativeArray dominators, IntNativeArray doms, int node) {
        node += 2;
        int start = (int) ArrayOps.binarySearch(doms, node);


        if (start < 0) {
            return new ChildRange(dominators, 0, 0);
        }

        int left = start;

        while (left > 1 && doms.get(left - 1) == node)
            left--;

        int right = start;
        while (right < doms.size() && doms.get(right) == node)
            right++;

        return new ChildRange(dominators, left, right);
    }


    /**
     * Window [start, end) over the node-id array; it exposes only count and get.
     */
    public static class ChildRange {

        IntNativeArray array;
        int start, end;


        public ChildRange(IntNativeArray dominators, int left, int right) {
            array = dominators;
            start = left;
            end = right;
        }

        public int count() {
            return end - start;
        }

        public int get(int i) {
            return array.get(start + i);
        }

    }
}
