package com.zendeno.core.e.dominator;

import com.zendeno.core.array.memory.IntResultArray;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.heap.util.ObjectSizes;
import com.zendeno.core.offheap.IntNativeArray;
import com.zendeno.core.offheap.IntStack;
import com.zendeno.core.offheap.LongArray;
import com.zendeno.core.storage.StatefulTask;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Turns the immediate dominators of DominatorTreeBuilder into the dominator file and the retained
 * sizes. Dominators come in the builder's shifted index space: a heap index plus 2, 1 for the
 * virtual root and 0 for an object the walk from the roots never reached. The file holds the
 * virtual root's record at offset 0 and one record per object, each the dominator (-1 for the
 * virtual root and for unreached objects), the child count and the children. The retained size
 * of an object is its shallow size plus the retained sizes of its children; an unreached object
 * retains only itself.
 */
class DominatorResultBuilder {

    private final AbstractHeapAnalysis heap;
    private LongArray shallowSizes;

    /**
     * The sizes are copied, so the caller may close its array right away. Without sizes, the
     * shallow sizes are read from the records.
     */
    DominatorResultBuilder(AbstractHeapAnalysis heap, LongArray sizes) {
        this.heap = heap;
        if (sizes != null) {
            shallowSizes = new LongArray(sizes.getLength());
            for (long i = 0; i < sizes.getLength(); i++) {
                shallowSizes.setLong(i, sizes.getLong(i));
            }
        }
    }

    void release() {
        if (shallowSizes != null) {
            shallowSizes.close();
            shallowSizes = null;
        }
    }

    /**
     * Entering the DOMINATOR_TREE stage ends the blocking part of the analysis; progress is then
     * reported through the task.
     */
    DominatorFile build(IntNativeArray dominators, IntResultArray retainedSizes, StatefulTask analysis) throws IOException {
        analysis.setStage(StatefulTask.TaskStage.DOMINATOR_TREE);
        int count = heap.getHeapItemCount();

        // Children are kept in one array, grouped by dominator; slot 0 belongs to the virtual
        // root and slot i + 1 to the object with heap index i.
        try (IntNativeArray starts = new IntNativeArray(count + 2);
             IntNativeArray fill = new IntNativeArray(count + 2);
             IntNativeArray children = new IntNativeArray(Math.max(count, 1))) {

            for (int i = 0; i < count; i++) {
                int dominator = dominators.get(i + 2);
                if (dominator != 0) {
                    starts.set(dominator - 1, starts.get(dominator - 1) + 1);
                }
            }
            int offset = 0;
            for (int slot = 0; slot <= count; slot++) {
                int childCount = starts.get(slot);
                starts.set(slot, offset);
                fill.set(slot, offset);
                offset += childCount;
            }
            starts.set(count + 1, offset);
            for (int i = 0; i < count; i++) {
                int dominator = dominators.get(i + 2);
                if (dominator != 0) {
                    children.set(fill.get(dominator - 1), i);
                    fill.set(dominator - 1, fill.get(dominator - 1) + 1);
                }
            }

            computeRetainedSizes(dominators, starts, children, retainedSizes, analysis);
            IntResultArray offsets = DominatorFile.createOffsets(heap);
            File file = new File(heap.getAnalysisDir(), DominatorFile.DATA_FILE_NAME);
            writeRecords(file, dominators, starts, children, offsets, analysis);
            heap.setRetainedSizes(retainedSizes);
            return new DominatorFile(heap, file, offsets);
        }
    }

    /**
     * Children are summed before their dominator: the tree is walked from the virtual root, and
     * the visiting order is then processed backwards.
     */
    private void computeRetainedSizes(IntNativeArray dominators, IntNativeArray starts, IntNativeArray children,
                                      IntResultArray retainedSizes, StatefulTask analysis) throws IOException {
        int count = heap.getHeapItemCount();
        for (int i = 0; i < count; i++) {
            retainedSizes.setLong(i, getShallowSize(i));
        }

        try (IntNativeArray order = new IntNativeArray(Math.max(count, 1));
             IntStack stack = new IntStack()) {
            int visited = 0;
            stack.push(-1);
            while (!stack.isEmpty()) {
                int node = stack.pop();
                if (node != -1) {
                    order.set(visited++, node);
                }
                for (int j = starts.get(node + 1); j < starts.get(node + 2); j++) {
                    stack.push(children.get(j));
                }
            }

            for (int k = visited - 1; k >= 0; k--) {
                analysis.setProgress(ProgressState.CALCULATING_RETAINED_SIZES, (visited - k) * 100L / visited);
                int node = order.get(k);
                int dominator = dominators.get(node + 2) - 2;
                if (dominator >= 0) {
                    retainedSizes.setLong(dominator, retainedSizes.getLong(dominator) + retainedSizes.getLong(node));
                }
            }
        }
    }

    private void writeRecords(File file, IntNativeArray dominators, IntNativeArray starts, IntNativeArray children,
                              IntResultArray offsets, StatefulTask analysis) throws IOException {
        int count = heap.getHeapItemCount();
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            long position = writeRecord(out, -1, 0, starts, children);
            for (int i = 0; i < count; i++) {
                analysis.setProgress(ProgressState.STORING_DOMINATOR_TREE, (i + 1) * 100L / count);
                int dominator = dominators.get(i + 2);
                offsets.setLong(i, position);
                position += writeRecord(out, dominator == 0 ? -1 : dominator - 2, i + 1, starts, children);
            }
        }
    }

    /**
     * Returns the number of bytes written.
     */
    private static long writeRecord(DataOutputStream out, int dominator, int slot, IntNativeArray starts,
                                    IntNativeArray children) throws IOException {
        int first = starts.get(slot);
        int end = starts.get(slot + 1);
        out.writeInt(dominator);
        out.writeInt(end - first);
        for (int j = first; j < end; j++) {
            out.writeInt(children.get(j));
        }
        return 8L + 4L * (end - first);
    }

    private long getShallowSize(int index) throws IOException {
        if (shallowSizes != null) {
            return shallowSizes.getLong(index);
        }
        return ObjectSizes.align(heap.getRecord(index).getSize(), AbstractHeapAnalysis.pointerSize);
    }
}
