/*
 * Turns a dominator array into retained sizes and a stored dominator tree. In references, slot k+2
 * holds the dominator of entry k plus 2, and slots 0 and 1 are reserved. The constructor can save
 * that array to a temp file, which buildReferenceGraph later loads and deletes.
 * computeDominatorTree pairs each slot with its entry id and sorts so each parent's children form
 * one run. It then sums sizes bottom-up in native code or in calculateRetainedSizesJava, and
 * writes dominator.dat through native code or DominatorWriter, with system properties choosing the
 * Java paths.
 */
package com.zendeno.core.dominator;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.util.FileContentReader;
import com.zendeno.core.comm.ComputationException;
import com.zendeno.core.base.progress.ProgressPhase;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapTask;
import com.zendeno.core.memory.BitUtil;
import com.zendeno.core.array.memory.ArraySorts;
import com.zendeno.core.array.memory.IntArray;
import com.zendeno.core.array.memory.IntResultArray;
import com.zendeno.core.util.PerformanceLog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.NoSuchElementException;

class DominatorTreeBuilder {

    /**
     * Read once at class load by Boolean.getBoolean; -Dzendeno.javaRetainedSizes=true makes
     * computeDominatorTree use calculateRetainedSizesJava instead of the native routine.
     */
    private static final boolean useJavaRetainedSizes = Boolean.getBoolean("zendeno.javaRetainedSizes");
    /**
     * Likewise, when true, selects DominatorWriter over the native writeDominatorTree0.
     */
    private static final boolean useJavaDominatorWriter = Boolean.getBoolean("zendeno.javaDominatorWriter");

    static {
        PerformanceLog.register(DominatorTreeBuilder.class, 5);
    }

    private final HeapAnalysis snapshot;
    /**
     * Holds the references saved by the constructor; it is null when none were given, and
     * buildReferenceGraph then computes sizes from the snapshot instead.
     */
    private File tempFile;

    private static native void calculateRetainedSizes0(long referencesAddress, long referencesLength, long orderAddress, long referenceGraphAddress, long retainedSizesAddress);
    private static native long writeDominatorTree0(Object o, Method method, byte[] dominanceChainBytes, long offsetsAddress, long referencesAddress, long referencesLength, long orderAddress, long retainedSizesAddress);

    /**
     * A non-null references array is saved to a new temp file in the agent temp dir so
     * buildReferenceGraph can load it later.
     */
    public DominatorTreeBuilder(HeapAnalysis snapshot, IntArray references) throws IOException {
        this.snapshot = snapshot;
        if (references != null) {
            tempFile = File.createTempFile("jpss", ".dat", AgentEnvironment.getTempDir());
            references.saveTo(tempFile);
        }
    }

    /**
     * The assert requires references and order to be two ints longer than the reference graph,
     * which has getItemCount()+1 slots. retainedSizes is handed to the snapshot and released by
     * the native writer after use.
     */
    public DominatorFile computeDominatorTree(IntArray references, IntResultArray retainedSizes, HeapTask task) throws IOException {
        // Slot i of order starts as entry id i-2, with slot 1 then set to ROOT_ID; for example, a
        // length of 5 gives -2, ROOT_ID, 0, 1, 2.
        try (IntArray order = new IntArray(references.getLength())) {
            for (int i = 0; i < order.getLength(); i++) {
                order.setInt(i, i - 2);
            }
            order.setInt(0, -2);
            order.setInt(1, DominatorTree.ROOT_ID);
            // Sorts slots 2 to the end by their references value, with order as the companion
            // array, so the children of each parent sit in one contiguous run that DominatorCursor
            // finds by search.
            ArraySorts.sortRange(references, order, 2, (int) references.getLength() - 2);
            try (IntArray referenceGraph = buildReferenceGraph()) {
                assert references.getLength() == order.getLength() && order.getLength() == referenceGraph.getLength() + 2;
                if (useJavaRetainedSizes) {
                    calculateRetainedSizesJava(references, order, referenceGraph, retainedSizes);
                } else {
                    // The native routine works on the raw addresses of all four arrays;
                    // retainedSizes is released in finally even when it fails.
                    try {
                        calculateRetainedSizes0(references.getAddress(), references.getLength(), order.getAddress(), referenceGraph.getAddress(), retainedSizes.getAddress());
                    } finally {
                        retainedSizes.release();
                    }
                }
            }
            snapshot.setRetainedSizes(retainedSizes);
            task.setType(HeapTask.HeapTaskType.DOMINATOR_TREE);
            // The same offsets array goes to the writer and into the returned DominatorFile, so
            // both describe the one dominator.dat in the analysis dir.
            File outputFile = new File(snapshot.getAnalysisDir(), "dominator.dat");
            IntResultArray intListOffsets = DominatorFile.createOffsets(snapshot);
            ProgressReporter reporter = new ProgressReporter(task, ProgressPhase.STORING_DOMINATOR_TREE);
            if (useJavaDominatorWriter) {
                DominatorWriter.write(reporter, outputFile, intListOffsets, references, order, retainedSizes);
            } else {
                writeDominatorTree(reporter, outputFile, intListOffsets, references, order, retainedSizes);
            }
            return new DominatorFile(snapshot, outputFile, intListOffsets);
        }
    }

    /**
     * Returns getItemCount()+1 slots, indexes 0 through getItemCount(). With a temp file, the
     * array is built from it and the file is deleted at once. Otherwise each slot gets the entry
     * size passed through shiftLeftUnsigned with SIZE_SHIFT.
     */
    private IntArray buildReferenceGraph() throws IOException {
        int size = snapshot.getItemCount() + 1;
        IntArray referenceGraph;
        if (tempFile != null) {
            referenceGraph = new IntArray(1, size, tempFile);
            tempFile.delete();
        } else {
            referenceGraph = new IntArray(size);
            for (int i = 0; i <= snapshot.getItemCount(); i++) {
                try {
                    referenceGraph.setInt(i, BitUtil.shiftLeftUnsigned(snapshot.getEntryAt(i).getSize(), HeapAnalysis.SIZE_SHIFT));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                snapshot.reportProgress();
            }
        }
        return referenceGraph;
    }

    /**
     * The native call gets the reporter and ProgressReporter.METHOD so it can report progress
     * through that method. On ComputationException, the partial output is deleted, with one retry
     * after 200 ms and deleteOnExit as the last resort, before the exception is rethrown. Offsets
     * and retained sizes are released on every path, and the timing is logged only on success.
     */
    private static void writeDominatorTree(ProgressReporter reporter, File outputFile, IntResultArray intListOffsets, IntArray references, IntArray order, IntResultArray retainedSizes) throws IOException {
        long start;
        reporter.progress(0);
        try {
            start = writeDominatorTree0(reporter, ProgressReporter.METHOD, FileContentReader.readBytes(outputFile, true), intListOffsets.getAddress(), references.getAddress(), references.getLength(), order.getAddress(), retainedSizes.getAddress());
        } catch (ComputationException e) {
            if (!outputFile.delete()) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e2) {
                    e.printStackTrace();
                }
                if (!outputFile.delete()) {
                    outputFile.deleteOnExit();
                }
            }
            throw e;
        } finally {
            intListOffsets.release();
            retainedSizes.release();
        }
        PerformanceLog.record(start, "write dominator");
    }

    // step through the dominator tree and add retained sizes from bottom up to parents
    private void calculateRetainedSizesJava(IntArray references, IntArray order, IntArray referenceGraph, IntResultArray retainedSizes) {
        // Depth-first walk with explicit stacks of ids and cursors instead of recursion, so deep
        // trees cannot overflow the Java call stack; both arrays start at 2048 and double when
        // full.
        int maxDepth = 2048;
        int n = 0;
        int[] nodes = new int[maxDepth];
        DominatorCursor[] cursors = new DominatorCursor[maxDepth];
        int id = DominatorTree.ROOT_ID;
        DominatorCursor cursor = new DominatorCursor(id, references);

        nodes[n] = id;
        cursors[n++] = cursor;
        while (n > 0) {
            int node = nodes[n - 1];
            cursor = cursors[n - 1];
            if (cursor.hasMore()) {
                id = cursor.next(references, order);
                DominatorCursor childCursor = new DominatorCursor(id, references);
                // Each child's own size is stored when it is pushed; ids below 0 get no slot but
                // are still walked.
                if (id >= 0) {
                    retainedSizes.set(id, BitUtil.shiftLeftUnsigned(referenceGraph.getInt(id), HeapAnalysis.SIZE_SHIFT));
                }
                if (n == maxDepth) {
                    maxDepth <<= 1;
                    nodes = Arrays.copyOf(nodes, maxDepth);
                    cursors = Arrays.copyOf(cursors, maxDepth);
                }
                nodes[n] = id;
                cursors[n++] = childCursor;
            } else {
                // A node is popped only after all its children, so its total is complete when it
                // is added to its parent. Example: root to A (size 10) to B (size 5) sets A to 10
                // and B to 5, and popping B makes A 15.
                --n;
                if (n > 0) {
                    int parent = nodes[n - 1];
                    if (parent >= 0) {
                        retainedSizes.set(parent, retainedSizes.get(parent) + retainedSizes.get(node));
                    }
                }
            }
        }
    }

    /**
     * Walks one parent's children: the run in the sorted references whose value is node+2,
     * returning the child ids from the matching order slots; cursor becomes -1 once the run ends.
     */
    private static class DominatorCursor {

        final int node;
        int cursor;

        DominatorCursor(int node, IntArray references) {
            this.node = node;
            cursor = findFirstIndex(node + 2, references);
        }

        public boolean hasMore() {
            return cursor > 0;
        }

        public int next(IntArray references, IntArray vertices) {
            if (cursor < 0) {
                throw new NoSuchElementException();
            }
            int result = vertices.getInt(cursor++);
            // The sort keeps a run contiguous, so the first different value or the array end
            // finishes it.
            if (cursor >= references.getLength() || references.getInt(cursor) != node + 2) {
                cursor = -1;
            }
            return result;
        }

        /**
         * The search may land anywhere inside a run of equal values, so this steps back to its
         * first slot, never going below index 1.
         */
        int findFirstIndex(int node, IntArray references) {
            int result;
            for (result = (int) ArraySorts.search(references, node); result > 1 && references.getInt(result - 1) == node; result--) {
            }
            return result;
        }
    }

    /**
     * Covers the case where buildReferenceGraph never ran and so never deleted the temp file.
     */
    public void deleteTempFile() {
        if (tempFile != null && tempFile.isFile()) {
            tempFile.delete();
        }
    }
}
