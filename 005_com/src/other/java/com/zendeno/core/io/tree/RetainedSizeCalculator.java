/*
 * Turns an immediate-dominator array into retained sizes and a stored dominator tree.
 * computeDominatorTree sorts node ids by dominator so each node's children sit together. It then
 * fills a shallow-size array, either from the temp file written at construction or by reading
 * every heap item, and sums sizes up the tree into the arena in Java or native code. The arena is
 * given to the heap before dominator.dat is written, again by Java or native code, and wrapped in
 * a DominatorTree. System properties zendeno.javaRetainedSizes and zendeno.javaDominatorWriter
 * choose the Java paths.
 */
package com.zendeno.core.io.tree;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.a.EncodingUtil;
import com.zendeno.core.client.WriteException;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.engine.Analyses;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.storage.HeapValueCodec;
import com.zendeno.core.engine.storage.arrays.IntArrayOps;
import com.zendeno.core.engine.storage.arrays.NativeArena;
import com.zendeno.core.engine.storage.arrays.PackedArrayStore;
import com.zendeno.core.util.NativeSupport;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * Computes and stores retained sizes from the dominator tree.
 */
class RetainedSizeCalculator {
    static {
        NativeSupport.registerClass(RetainedSizeCalculator.class, 5);
    }

    private static final boolean useJavaRetainedSizes = Boolean.getBoolean("zendeno.javaRetainedSizes");
    private static final boolean useJavaDominatorWriter = Boolean.getBoolean("zendeno.javaDominatorWriter");

    private final HeapAnalysis heap;
    /**
     * Set only when the constructor got node ids; createSizeArray reads and deletes it, and
     * deleteTempFile covers exits before that.
     */
    private File tempFile;

    /**
     * Copies nodeIds into a temp file in the agent temp directory; createSizeArray later builds
     * the size array from it.
     */
    public RetainedSizeCalculator(HeapAnalysis heap, PackedArrayStore nodeIds) throws IOException {
        this.heap = heap;
        if (nodeIds != null) {
            tempFile = File.createTempFile("jpss", ".dat", AgentEnvironment.getTempDir());
            nodeIds.writeTo(tempFile);
        }
    }

    /**
     * @param dominators immediate dominator for every node index
     * @param arena receives the retained size of every node
     * @return the dominator tree
     * @throws IOException if an I/O error occurs
     */
    public DominatorTree computeDominatorTree(PackedArrayStore dominators, NativeArena arena, Analyses analyses) throws IOException {
        // Index i first holds unshifted id i - 2, and the first two slots get -2 and the root id.
        // Sorting from index 2 by dominators moves the ids with their keys, so each run of equal
        // keys lists one node's children. Example: nodes 0, 1, 2 dominated by root (1), node 0 (2)
        // and root (1) give keys 1,2,1 with ids 0,1,2, sorting to keys 1,1,2 with ids 0,2,1.
        try (PackedArrayStore fixedDominators = new PackedArrayStore(dominators.size())) {
            for (int i = 0; i < fixedDominators.size(); i++) {
                fixedDominators.set(i, i - 2);
            }
            fixedDominators.set(0L, -2);
            fixedDominators.set(1L, DominatorTree2.rootIndex);
            IntArrayOps.sortByKey(dominators, fixedDominators, 2, (int) dominators.size() - 2);

            try (PackedArrayStore retained = createSizeArray()) {
                // The size array has one slot per node id 0..mapSize, two fewer than the shifted
                // stores.
                assert dominators.size() == fixedDominators.size() && fixedDominators.size() == retained.size() + 2L;
                if (useJavaRetainedSizes) {
                    computeJavaRetainedSizes(dominators, fixedDominators, retained, arena);
                } else {
                    try {
                        // The native routine works on raw addresses; the arena address is released
                        // in finally even if the call throws.
                        calculateRetainedSizes0(dominators.address(), dominators.size(), fixedDominators.address(),
                                retained.address(), arena.acquireAddress());
                    } finally {
                        arena.release();
                    }
                }
            }

            // Retained sizes are handed to the heap before the tree file is written.
            heap.setRetainedSizes(arena);

            analyses.begin(Analyses.Analysis.DOMINATOR_TREE);
            File file = new File(heap.getAnalysisDir(), "dominator.dat");
            NativeArena shallowSizes = DominatorTree.createShallowSizes(heap);
            ServerAddress progress = new ServerAddress(analyses, ProgressState.STORING_DOMINATOR_TREE);
            if (useJavaDominatorWriter) {
                JavaDominatorWriter.write(progress, file, shallowSizes, dominators, fixedDominators, arena);
            } else {
                writeDominatorFile(progress, file, shallowSizes, dominators, fixedDominators, arena);
            }
            return new DominatorTree(heap, file, shallowSizes);
        }
    }

    /**
     * With a temp file, the store is built from it and the file is deleted at once. Otherwise each
     * item's shallow size is read and encoded with HeapValueCodec. An item that fails to read is
     * logged and its slot left unset, and heap.checkpoint runs after every item.
     */
    private PackedArrayStore createSizeArray() throws IOException {
        int size = heap.getMapSize() + 1;
        PackedArrayStore result;

        if (tempFile != null) {
            result = new PackedArrayStore(1, size, tempFile);
            tempFile.delete();
        } else {
            result = new PackedArrayStore(size);
            for (int i = 0; i <= heap.getMapSize(); i++) {
                try {
                    result.set(i, HeapValueCodec.convert(heap.readHeapItem(i).getShallowSize(),
                            HeapAnalysis.DEFAULT_ID_BYTES));
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                heap.checkpoint();
            }
        }
        return result;
    }

    private static void writeDominatorFile(ServerAddress progress, File file, NativeArena shallowSizes,
            PackedArrayStore dominators, PackedArrayStore fixedDominators, NativeArena arena) throws IOException {
        progress.progress(0L);
        long result;
        try {
            // The path is passed as bytes from EncodingUtil; the shallow-size and arena addresses
            // are acquired for the call and released in finally.
            result = writeDominatorTree0(progress, ServerAddress.METHOD, EncodingUtil.toBytes(file, true),
                    shallowSizes.acquireAddress(), dominators.address(), dominators.size(), fixedDominators.address(),
                    arena.acquireAddress());
        } catch (WriteException ex) {
            // remove the incomplete file
            if (!file.delete()) {
                // If the first delete fails, it retries once after 200 ms and otherwise schedules
                // deletion at exit; the original WriteException is rethrown either way.
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    ex.printStackTrace();
                }
                if (!file.delete()) {
                    file.deleteOnExit();
                }
            }
            throw ex;
        } finally {
            shallowSizes.release();
            arena.release();
        }
        // Failures that do not throw come back as a result code, which is checked here.
        NativeSupport.checkResult(result, "write dominator");
    }

    /**
     * Walks the dominator tree from the root over the sorted arrays. A child's arena slot is set
     * to its decoded shallow size when pushed. When popped, its total is added to its parent, so
     * each node ends with the sum over its subtree. Example: root → A (16) → B (8): A gets 16 and
     * B gets 8. Popping B makes A 24, and popping A adds nothing because its parent is the root,
     * id -1.
     */
    private void computeJavaRetainedSizes(PackedArrayStore parents, PackedArrayStore fixedParents,
            PackedArrayStore shallowSizes, NativeArena arena) {
        // iterative post-order walk over the dominator tree, adding each child's size to its parent
        int top = 0, capacity = 2048;
        int[] nodes = new int[capacity];
        DfsFrame[] frames = new DfsFrame[capacity];
        int item = DominatorTree2.rootIndex;
        DfsFrame frame = new DfsFrame(item, parents);
        nodes[top] = item;
        frames[top] = frame;
        top++;

        while (top > 0) {
            item = nodes[top - 1];
            frame = frames[top - 1];

            if (frame.hasMoreChildren()) {
                int child = frame.nextChild(parents, fixedParents);
                frame = new DfsFrame(child, parents);

                // The root has no size slot, so negative ids are not written.
                if (child >= 0) {
                    int packedSize = shallowSizes.get(child);
                    long size = HeapValueCodec.convert(packedSize, HeapAnalysis.DEFAULT_ID_BYTES);
                    arena.set(child, size);
                }

                if (top == capacity) {
                    capacity = capacity << 1;
                    nodes = Arrays.copyOf(nodes, capacity);
                    frames = Arrays.copyOf(frames, capacity);
                }
                nodes[top] = child;
                frames[top] = frame;
                top++;
            } else {
                top--;

                if (top > 0) {
                    int parent = nodes[top - 1];
                    if (parent >= 0) {
                        long retainedSizeOfChild = arena.get(item);
                        long retainedSizeOfParent = arena.get(parent);
                        long retainedSizeOfParentNew = retainedSizeOfChild + retainedSizeOfParent;
                        arena.set(parent, retainedSizeOfParentNew);
                    }
                }
            }
        }
    }

    public void deleteTempFile() {
        if (tempFile != null && tempFile.isFile()) {
            tempFile.delete();
        }
    }

    /**
     * Cursor over one node's children: the run of sorted dominators entries equal to node + 2,
     * with the child ids read from fixedParents at the same positions.
     */
    private static class DfsFrame {
        final int node;
        int nextChildPos;

        DfsFrame(int node, PackedArrayStore parents) {
            this.node = node;
            nextChildPos = findFirstChild(node + 2, parents);
        }

        public boolean hasMoreChildren() {
            // Any non-positive position, including the -1 set after the last child, means no
            // children remain.
            return nextChildPos > 0;
        }

        public int nextChild(PackedArrayStore parents, PackedArrayStore fixedParents) {
            if (nextChildPos < 0) {
                throw new NoSuchElementException();
            }
            int result = fixedParents.get(nextChildPos++);
            // Stops when the next key belongs to another node or the array ends.
            if (nextChildPos >= parents.size() || parents.get(nextChildPos) != node + 2) {
                nextChildPos = -1;
            }
            return result;
        }

        int findFirstChild(int parentIndex, PackedArrayStore indexes) {
            // When the key is found, stepping back reaches the first entry of its run, never going
            // below index 2, where the sorted range starts.
            int index = (int) IntArrayOps.binarySearch(indexes, parentIndex);
            while (index > 1 && indexes.get(index - 1) == parentIndex) {
                index--;
            }
            return index;
        }
    }

    /**
     * Receives raw addresses of the sorted dominators, the child ids, the shallow sizes and the
     * arena, plus the dominators length.
     */
    private static native void calculateRetainedSizes0(long parentsAddr, long parentsLen, long fixedParentsAddr,
            long shallowSizesAddr, long arenaAddr);

    /**
     * Takes a progress object and method, the file path bytes and the same array addresses, and
     * returns a result code that writeDominatorFile checks.
     */
    private static native long writeDominatorTree0(Object state, Method func, byte[] path, long shallowSizesAddr,
            long parentsAddr, long parentsSize, long fixedParentsAddr, long retainedSizesAddr);
}
