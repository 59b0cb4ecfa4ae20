/*
 * Computes immediate dominators for the object graph with a Lengauer-Tarjan style algorithm using
 * path compression, then passes them to DominatorResultBuilder, which produces the dominator file
 * and retained sizes. computeDominators runs the steps in a fixed order. First, collectIds gathers
 * the distinct GC root ids. Next, depthFirstNumber walks outgoing references from a virtual root
 * whose children are those roots. Finally, computeSemiDominators walks predecessors in reverse
 * preorder. Every per-node array is indexed by heap index plus 2, so 0 means unvisited or unlinked
 * and 1 is the virtual root. The off-heap arrays are shared fields: each step fills them for the
 * next, and they are closed once the dominators are built.
 */
package com.zendeno.core.e.dominator;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntCollection;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntList;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.storage.StatefulTask;
import com.zendeno.core.engine.HeapEntry;
import com.zendeno.core.heapdump.writer.HeapRecord;
import com.zendeno.core.heapdump.writer.RecordVisitor;
import com.zendeno.core.offheap.IntStack;
import com.zendeno.core.offheap.IntNativeArray;
import com.zendeno.core.offheap.LongArray;
import com.zendeno.core.array.memory.IntResultArray;
import com.zendeno.core.heap2.ClassDump;
import com.zendeno.core.heap2.HeapItemType;
import com.zendeno.core.heap2.MethodDump;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.util.intset.OpenAddressIntSet;

import java.io.IOException;
import java.util.Arrays;

public class DominatorTreeBuilder implements AutoCloseable {

    private AbstractHeapAnalysis heap;
    private IntNativeArray objectIds;
    private IntCollection idSet;
    private int nodeCount;
    /**
     * Filled during the reverse pass and corrected in the forward pass, so that it ends up holding
     * each shifted node's shifted immediate dominator; this is the array resultBuilder.build
     * receives.
     */
    private IntNativeArray semiDominators;
    private IntNativeArray dfsParent;
    /**
     * Forest link used by evaluate and compress; 0 means the node is not yet linked.
     */
    private IntNativeArray ancestor;
    /**
     * Maps a preorder number back to its shifted node, the inverse of dfsNumber.
     */
    private IntNativeArray preorder;
    /**
     * Path-compression label: the node on the compressed ancestor path with the smallest dfsNumber
     * seen so far.
     */
    private IntNativeArray label;
    /**
     * Preorder number of each node, 0 while unvisited. The reverse pass overwrites a node's entry
     * with its semidominator's number, and evaluate and compress then compare these values.
     */
    private IntNativeArray dfsNumber;
    public static int ROOT_INDEX = -1;
    private final DominatorResultBuilder resultBuilder;
    private IntResultArray retainedSizes;

    public DominatorTreeBuilder(AbstractHeapAnalysis heap, LongArray sizes) throws IOException {

        this.heap = heap;

        heap.updateProgress(ProgressState.CALCULATING_RETAINED_SIZES, 0);

        resultBuilder = new DominatorResultBuilder(heap, sizes);
    }

    @Override
    public void close() {
        closeIfPresent(objectIds);
        closeIfPresent(semiDominators);
        closeIfPresent(dfsParent);
        closeIfPresent(ancestor);
        closeIfPresent(preorder);
        closeIfPresent(label);
        closeIfPresent(dfsNumber);
        resultBuilder.release();
        releaseIdSet();
    }

    private void releaseIdSet() {
        if (idSet instanceof OpenAddressIntSet) {
            ((OpenAddressIntSet) idSet).close();
        }
        idSet = null;
    }

    private static void closeIfPresent(IntNativeArray array) {
        if (array != null) {
            array.close();
        }
    }

    public DominatorFile computeDominators(StatefulTask analysis) throws IOException {
        // Counts every heap item plus the virtual root, to size preorder. nodeCount is reset
        // before the walk and then counts only the nodes actually reached.
        nodeCount = heap.getHeapItemCount() + 1;
        int capacity = heap.getMapSize() + 3;

        try {
            IntNativeArray dominators = null;

            try {
                collectIds();

                // Preorder numbers start at 1, hence nodeCount + 1 slots.
                preorder = new IntNativeArray(nodeCount + 1);
                dfsParent = new IntNativeArray(capacity);
                label = new IntNativeArray(capacity);
                dfsNumber = new IntNativeArray(capacity);

                nodeCount = 0;
                // Heap indices are shifted by 2: 0 marks an unvisited node, ROOT_INDEX + 2 is the virtual root
                depthFirstNumber(ROOT_INDEX + 2);

                ancestor = new IntNativeArray(capacity);
                semiDominators = new IntNativeArray(capacity);
                dominators = new IntNativeArray(capacity);
                // -1 marks an empty bucket. During the reverse pass this array holds linked bucket
                // lists, not dominators.
                dominators.fill(-1);

                computeSemiDominators(dominators);

            } finally {
                // Traversal arrays are freed here even on failure. semiDominators stays open until
                // the result builder has read it.
                closeIfPresent(preorder);
                closeIfPresent(dfsParent);
                closeIfPresent(label);
                closeIfPresent(dfsNumber);
                closeIfPresent(ancestor);
                closeIfPresent(dominators);
                closeIfPresent(objectIds);
                releaseIdSet();
            }

            // Created after the traversal arrays are closed, so the two are never held at the same
            // time.
            retainedSizes = newNodeArray(heap.getHeapItemCount());

            return resultBuilder.build(semiDominators, retainedSizes, analysis);
        } finally {
            closeIfPresent(semiDominators);
        }


    }

    public static IntResultArray newNodeArray(int i) {
        return IntResultArray.createPacked(0, i, AbstractHeapAnalysis.pointerSize);
    }


    private void computeSemiDominators(IntNativeArray dominators) throws IOException {

        // Called once per predecessor of the current node, with both ends shifted by 2, so the
        // virtual root -1 arrives as 1. A predecessor the walk never reached has dfsNumber 0 and
        // evaluates to itself, so the > 0 test skips it. Otherwise the node's number drops to any
        // smaller number. Example: a node numbered 9 with an evaluated predecessor numbered 4 ends
        // with 4.
        EdgeVisitor visitor = (source, target) -> {
            source += 2;
            target += 2;
            if (target >= 0) {
                int evaluated = evaluate(target);
                if (dfsNumber.get(evaluated) < dfsNumber.get(source) && dfsNumber.get(evaluated) > 0)
                    dfsNumber.set(source, dfsNumber.get(evaluated));
            }
        };

        // Runs in reverse preorder and stops at 2, so the virtual root, numbered 1, is never
        // processed. Progress moves from 50 to 100 percent here.
        for (int n = nodeCount; n >= 2; n--) {
            heap.updateProgress(ProgressState.CALCULATING_RETAINED_SIZES, 50L + (nodeCount - n) * 50L / nodeCount);

            int node = preorder.get(n);

            visitReferences(node - 2, visitor);

            // Pushes node onto the bucket of its semidominator vertex: node's slot takes the old
            // head, and the semidominator's slot becomes node.
            dominators.set(node, dominators.get(preorder.get(dfsNumber.get(node))));
            dominators.set(preorder.get(dfsNumber.get(node)), node);
            // Node is linked to its DFS parent only after its semidominator is known, so later
            // evaluate calls can reach through it to the parent.
            link(dfsParent.get(node), node);

            // Drains the parent's bucket. A member whose evaluated path minimum has a smaller
            // number gets that vertex as a provisional dominator; otherwise the parent is its
            // dominator.
            for (int member = dominators.get(dfsParent.get(node)); member != -1;
                 member = dominators.get(member)) {

                int evaluated = evaluate(member);
                if (dfsNumber.get(evaluated) < dfsNumber.get(member))
                    semiDominators.set(member, evaluated);
                else
                    semiDominators.set(member, dfsParent.get(node));
            }

            // Empties the parent's bucket so its members are not handled again.
            dominators.set(dfsParent.get(node), -1);
        }

        // Forward preorder pass: a provisional dominator that differs from the semidominator
        // vertex is replaced by that dominator's own dominator. That value is already final,
        // because it comes earlier in preorder.
        for (int i = 2; i <= nodeCount; i++) {
            int node = preorder.get(i);
            if (semiDominators.get(node) != preorder.get(dfsNumber.get(node)))
                semiDominators.set(node, semiDominators.get(semiDominators.get(node)));
        }

        // The virtual root gets 0, a value no shifted node uses.
        semiDominators.set(ROOT_INDEX + 2, 0);
    }


    private void collectIds() throws IOException {
        // Above 200000 GC roots, OpenAddressIntSet is used instead of IntOpenHashSet. The set removes
        // duplicate root ids.
        idSet = heap.getGcRootsFile().size() > 200000 ? new OpenAddressIntSet() : new IntOpenHashSet();
        heap.getGcRootsFile().forEach(root -> idSet.add((int) root.getObjectId()));

        // Copied into a native array in the set's iteration order, which becomes the order in
        // which the walk visits roots. idSet is kept for the root test in visitReferences.
        objectIds = new IntNativeArray(idSet.size());

        int index = 0;
        for (IntIterator iterator = idSet.iterator(); iterator.hasNext(); ) {
            objectIds.set(index++, iterator.nextInt());
        }
    }

    // Iterative depth-first traversal from the virtual root, numbering nodes in preorder
    private void depthFirstNumber(int root) throws UnsupportedOperationException, IOException {
        // Three parallel stacks hold each frame's node, its reference list and the next position
        // in that list. They start at 2048 frames and double when full, so deep graphs do not use
        // the Java call stack.
        int capacity = 2048;

        int top = 0;
        int[] nodes = new int[capacity];
        int[] positions = new int[capacity];

        IntNativeArray[] refArrays = new IntNativeArray[capacity];


        IntNativeArray rootRefs = objectIds;
        int startPos = 0;

        nodes[top] = root;
        refArrays[top] = rootRefs;
        positions[top] = startPos;
        ++top;


        RefCollector collector = new RefCollector(heap);

        while (top > 0) {
            int node = nodes[top - 1];
            IntNativeArray refs = refArrays[top - 1];
            int pos = positions[top - 1];

            // A frame is numbered the first time it is on top, which is the loop pass right after
            // its push, so no node can be pushed twice.
            if (dfsNumber.get(node) == 0) {
                nodeCount = nodeCount + 1;
                dfsNumber.set(node, nodeCount);
                preorder.set(nodeCount, node);
                label.set(node, node);
            }

            if (pos < refs.size()) {
                // Reference lists hold raw heap indices, and adding 2 converts them to the shifted
                // numbering. Example: root id 5 becomes node 7.
                int child = refs.get(pos++) + 2;

                positions[top - 1] = pos;

                if (dfsNumber.get(child) == 0) {
                    // The parent is recorded when the child is pushed, and the child's references
                    // are collected at the same moment so its frame owns them.
                    dfsParent.set(child, node);
                    heap.scanRecord(child - 2, collector);
                    IntNativeArray childRefs = collector.build();

                    if (top == capacity) {
                        capacity = capacity << 1;
                        nodes = Arrays.copyOf(nodes, capacity);
                        positions = Arrays.copyOf(positions, capacity);
                        refArrays = Arrays.copyOf(refArrays, capacity);
                    }

                    nodes[top] = child;
                    refArrays[top] = childRefs;
                    positions[top] = 0;

                    ++top;

                    // Reports 0 to 50 percent while numbering, each time nodeCount is a multiple
                    // of 1000 after a push.
                    if (nodeCount % 1000 == 0) {
                        heap.updateProgress(ProgressState.CALCULATING_RETAINED_SIZES,
                                (nodeCount * 50L) / heap.getHeapItemCount());
                    }
                }
            } else {
                // objectIds belongs to the builder and is closed later; each child list is closed
                // when its frame pops.
                if (refs != objectIds)
                    refs.close();

                top--;
            }
        }
    }

    public interface EdgeVisitor {
        void visit(int source, int target);
    }

    /**
     * Reports the predecessors of an unshifted node. A GC root gets only the virtual root as its
     * predecessor, whatever else refers to it. Otherwise every referrer that is an item index is
     * reported. If a class marker appears among the referrers, a class record also reports its
     * method references, other than itself, as predecessors.
     */
    private void visitReferences(int node, EdgeVisitor visitor) throws IOException {
        if (idSet.contains(node)) {
            visitor.visit(node, ROOT_INDEX);
        } else {
            boolean classRef = false;

            IntIterator refs = heap.getReferrers(node, false);

            while (refs.hasNext()) {
                int ref = refs.nextInt();
                if (AbstractHeapAnalysis.isItemIndex(ref))
                    visitor.visit(node, ref);
                else if (AbstractHeapAnalysis.isClassMarker(ref))
                    classRef = true;
            }

            if (classRef) {
                HeapEntry entry = heap.getRecord(node);
                if (entry.getType() == HeapItemType.CLASS) {
                    ClassDump classDump = heap.getClassDumpMap().get(entry.getClassDesc());
                    if (classDump != null && classDump.getMethodRefs() != null)
                        for (MethodDump methodRef : classDump.getMethodRefs()) {
                            if (methodRef != null && (int) methodRef.getObjectId() != node)
                                visitor.visit(node, (int) methodRef.getObjectId());
                        }
                }
            }
        }
    }

    /**
     * Collects the outgoing references of one record for depthFirstNumber: the class dump index
     * when there is one, then each non-negative, non-weak reference. Call build before the next
     * record is accepted, because the on-heap list is cleared and reused.
     */
    public static class RefCollector extends RecordVisitor {

        private final AbstractHeapAnalysis heap;
        private final IntList seen = new IntArrayList();
        private com.zendeno.core.offheap.IntArrayList buffer;
        private IntCollection current;

        public RefCollector(AbstractHeapAnalysis heap) {
            this.heap = heap;
        }

        @Override
        public boolean acceptRecord(HeapRecord record) {
            // Object arrays larger than 200000000 go to an off-heap list with an initial capacity
            // of 50000000, instead of the reused on-heap list.
            if (record.getType() == HeapItemType.OBJECT_ARRAY && record.getSize() > 200000000L) {
                buffer = new com.zendeno.core.offheap.IntArrayList(50000000);
                current = buffer;
            } else {
                seen.clear();
                current = seen;
            }

            if (record.getClassDesc() != null) {
                ClassDump dump = (ClassDump) heap.getClassDumpMap().get(record.getClassDesc());
                if (dump != null) {
                    current.add((int) dump.getIndex());
                }
            }

            return true;
        }

        @Override
        public boolean visitReference(int index, int unused, boolean weak) {
            if (index >= 0 && !weak)
                current.add(index);
            return true;
        }

        /**
         * Returns a new native array that the caller must close. An off-heap buffer is freed and
         * dropped here.
         */
        public IntNativeArray build() {
            IntNativeArray result;

            if (buffer != null) {
                result = new IntNativeArray(buffer.size());
                result.copyFromArray(buffer.getArray(), buffer.size());
                buffer.close();
                buffer = null;
            } else {
                result = new IntNativeArray(seen.size());
                result.copyFrom(seen);
            }

            return result;
        }
    }

    private void link(int parent, int node) {
        ancestor.set(node, parent);
    }


    /**
     * Iterative path compression. It first climbs while the ancestor still has an ancestor,
     * pushing each node. It then pops from the node nearest the forest root downward, so each node
     * can take its ancestor's label when that label has a smaller dfsNumber, and then point at its
     * grand-ancestor.
     */
    private void compress(int node) {
        IntStack stack = new IntStack();

        while (ancestor.get(ancestor.get(node)) != 0) {
            stack.push(node);
            node = ancestor.get(node);
        }

        while (!stack.isEmpty()) {
            int current = stack.pop();
            if (dfsNumber.get(label.get(ancestor.get(current))) < dfsNumber.get(label.get(current))) {
                label.set(current, label.get(ancestor.get(current)));
            }

            ancestor.set(current, ancestor.get(ancestor.get(current)));
        }

    }

    /**
     * An unlinked node (ancestor 0) is its own answer. Otherwise it returns the label after
     * compression: the vertex with the smallest number on its path below the forest root.
     */
    private int evaluate(int node) {

        if (ancestor.get(node) == 0) {
            return node;
        } else {

            compress(node);

            return label.get(node);
        }
    }
}
