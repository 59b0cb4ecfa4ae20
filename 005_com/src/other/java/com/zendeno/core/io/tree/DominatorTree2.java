/*
 * Builds the immediate-dominator array for the object graph and hands it to
 * RetainedSizeCalculator, which derives retained sizes and writes the tree. It first runs an
 * iterative depth-first search, then the Lengauer–Tarjan semidominator pass. Every store is
 * indexed by node id plus 2, so index 1 is the synthetic root (rootIndex + 2) and 0 is kept free
 * to mean "none". computeRetainedSizes must run buildNodeSet, traverseDfs and computeDominators in
 * that order, because each fills stores the next one reads. The temporary stores are closed as
 * soon as the dominators are known.
 */
package com.zendeno.core.io.tree;

import com.zendeno.core.events.ProgressState;
import com.zendeno.core.engine.Analyses;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.ObjectInfo;
import com.zendeno.core.engine.TelemetryRecord;
import com.zendeno.core.index.EdgeVisitor;
import com.zendeno.core.index.HeapEntry;
import com.zendeno.core.engine.storage.IntStack;
import com.zendeno.core.engine.storage.arrays.NativeArena;
import com.zendeno.core.engine.storage.arrays.PackedArrayStore;
import com.zendeno.core.model.ClassObject;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.collections.builders.IntArrayBuilder;
import com.zendeno.core.util.collections.sets.ResultSet;
import com.zendeno.core.util.collections.sets.VisitedSet;

import java.io.IOException;
import java.util.Arrays;

/**
 * Computes the dominator tree with the algorithm of Lengauer and Tarjan.
 */
public class DominatorTree2 implements AutoCloseable {
    /**
     * Ids of the nodes referenced by the synthetic root.
     */
    private PackedArrayStore nodeIds;
    /**
     * Immediate dominator per shifted node index; computeDominators first stores a provisional
     * dominator here, its forward pass resolves it, and the root slot is set to 0.
     */
    private PackedArrayStore dominators;
    /**
     * Object ids that the root lists directly; visitChildren reports only the root as predecessor
     * for these.
     */
    private VisitedSet nodeSet;
    /**
     * Maps node to its DFS parent.
     */
    private PackedArrayStore parents;
    /**
     * Maps node to its ancestor, zero if it has none.
     */
    private PackedArrayStore ancestors;
    /**
     * Maps DFS order to node.
     */
    private PackedArrayStore nodeAtOrder;
    /**
     * Maps node to its label.
     */
    private PackedArrayStore labels;
    /**
     * Maps node to DFS order. Zero means 'not visited', so actual
     * order numbers start with 1.
     */
    private PackedArrayStore dfsNumbers;
    /**
     * First used to size nodeAtOrder, then reset and counted up by traverseDfs; afterwards it is
     * the number of visited nodes including the root, which holds order 1.
     */
    private int orderCount;
    /**
     * Unshifted id of the synthetic root; shifted by 2 it becomes store index 1.
     */
    public static int rootIndex = -1;
    private HeapAnalysis heap;
    private NativeArena retained;
    private final RetainedSizeCalculator writer;

    /**
     * The nodeIds argument goes only to the calculator, which copies it to a temporary file; the
     * nodeIds field is filled later by buildNodeSet.
     */
    public DominatorTree2(HeapAnalysis heap, PackedArrayStore nodeIds) throws IOException {
        this.heap = heap;
        heap.reportProgress(ProgressState.CALCULATING_RETAINED_SIZES, 0L);
        writer = new RetainedSizeCalculator(heap, nodeIds);
    }

    @Override
    public void close() {
        closeIfOpen(nodeIds);
        closeIfOpen(dominators);
        closeIfOpen(parents);
        closeIfOpen(ancestors);
        closeIfOpen(nodeAtOrder);
        closeIfOpen(labels);
        closeIfOpen(dfsNumbers);
        writer.deleteTempFile();
    }

    /**
     * Null-tolerant because the stores are only created inside computeRetainedSizes and stay null
     * before it runs or when it stops early.
     */
    private static void closeIfOpen(PackedArrayStore index) {
        if (index != null) {
            index.close();
        }
    }

    public DominatorTree computeRetainedSizes(Analyses analyses) throws IOException {
        // Set here only to size nodeAtOrder: item count plus the root, and one more slot because
        // orders start at 1.
        orderCount = heap.getHeapItemCount() + 1;
        // Node ids run 0..mapSize and are shifted by 2, so the largest index is mapSize + 2 and
        // mapSize + 3 slots are needed.
        int maxIndex = heap.getMapSize() + 3;

        try {
            PackedArrayStore idom = null;
            try {
                buildNodeSet();
                nodeAtOrder = new PackedArrayStore(orderCount + 1);
                parents = new PackedArrayStore(maxIndex);
                labels = new PackedArrayStore(maxIndex);
                dfsNumbers = new PackedArrayStore(maxIndex);
                orderCount = 0;
                // Starts the search at the synthetic root's shifted index 1.
                traverseDfs(rootIndex + 2);
                ancestors = new PackedArrayStore(maxIndex);
                dominators = new PackedArrayStore(maxIndex);
                idom = new PackedArrayStore(maxIndex);
                // idom is not the result here but bucket storage: computeDominators threads one
                // list per semidominator through it, and -1 ends each list.
                idom.fill(-1);
                computeDominators(idom);
            } finally {
                // Everything but dominators is released whether or not the computation succeeded;
                // dominators stays open until the writer has used it.
                closeIfOpen(nodeAtOrder);
                closeIfOpen(parents);
                closeIfOpen(labels);
                closeIfOpen(dfsNumbers);
                closeIfOpen(ancestors);
                closeIfOpen(idom);
                closeIfOpen(nodeIds);
                nodeSet = null;
            }
            retained = createArena(heap.getHeapItemCount());
            return writer.computeDominatorTree(dominators, retained, analyses);
        } finally {
            closeIfOpen(dominators);
        }
    }

    public static NativeArena createArena(int itemCount) {
        return NativeArena.create(0, itemCount, HeapAnalysis.DEFAULT_ID_BYTES);
    }

    private void computeDominators(PackedArrayStore idom) throws IOException {
        // Called with (node, predecessor), both unshifted. It lowers the node's dfsNumbers entry
        // to the smallest order found through evaluate of any predecessor, so after all
        // predecessors dfsNumbers holds the semidominator order instead of the DFS order. The > 0
        // check ignores predecessors the search never reached, since evaluate returns them
        // unchanged with number 0. rootIndex shifts to 1 and passes the w >= 0 test.
        NodeVisitor setLabelWhenAmbivalent = (v, w) -> {
            v += 2;
            w += 2;
            if (w >= 0) {
                int u = evaluate(w);
                if (dfsNumbers.get(u) < dfsNumbers.get(v) && dfsNumbers.get(u) > 0) {
                    dfsNumbers.set(v, dfsNumbers.get(u));
                }
            }
        };

        // Reverse DFS order, stopping before order 1, the root. Progress covers 50–100%: with
        // orderCount 1000 and i 500 it reports 50 + 500*50/1000 = 75.
        for (int i = orderCount; i >= 2; i--) {
            heap.reportProgress(ProgressState.CALCULATING_RETAINED_SIZES, 50L + (orderCount - i) * 50L / orderCount);

            int w = nodeAtOrder.get(i); // node at order i

            // check node's referrers
            visitChildren(w - 2, setLabelWhenAmbivalent);

            // Pushes w onto the bucket of its semidominator node nodeAtOrder[dfsNumbers[w]]: that
            // node's idom slot holds the list head and w's slot the link to the previous head.
            idom.set(w, idom.get(nodeAtOrder.get(dfsNumbers.get(w))));
            idom.set(nodeAtOrder.get(dfsNumbers.get(w)), w);
            // Links w under its DFS parent in the ancestor forest that evaluate walks.
            setAncestor(parents.get(w), w);

            // step 3
            for (int v = idom.get(parents.get(w)); v != -1; v = idom.get(v)) {
                int u = evaluate(v);
                if (dfsNumbers.get(u) < dfsNumbers.get(v)) {
                    dominators.set(v, u);
                } else {
                    dominators.set(v, parents.get(w));
                }
            }
            idom.set(parents.get(w), -1);
        }

        // Forward pass in DFS order: a node whose provisional dominator differs from its
        // semidominator node takes its dominator's dominator, which is already final because that
        // node has a smaller order.
        for (int i = 2; i <= orderCount; i++) {
            int w = nodeAtOrder.get(i);
            if (dominators.get(w) != nodeAtOrder.get(dfsNumbers.get(w))) {
                dominators.set(w, dominators.get(dominators.get(w)));
            }
        }
        // The root has no dominator; 0 is the reserved "none" index.
        dominators.set(rootIndex + 2, 0);
    }

    /**
     * Collects the object ids of the pending references, dropping repeats through the set, and
     * copies them into nodeIds as the root's successor list.
     */
    private void buildNodeSet() {
        nodeSet = new ResultSet();

        for (int i = 0; i < heap.getPendingReferences().size(); i++) {
            TelemetryRecord ref = (TelemetryRecord) heap.getPendingReferences().get(i);
            nodeSet.add((int) ref.getObjectId());
        }

        nodeIds = new PackedArrayStore(nodeSet.size());
        int i = 0;
        IntIterator it = nodeSet.iterator();
        while (it.hasNext()) {
            nodeIds.set(i++, it.next());
        }
    }

    /**
     * Depth-first search with three parallel stacks (node, next edge position, edge store), so
     * depth is limited by heap arrays rather than the thread stack. A node is numbered the first
     * time it reaches the top, giving preorder numbers from 1.
     */
    private void traverseDfs(int v) throws UnsupportedOperationException, IOException {
        int top = 0, capacity = 2048;
        int[] vs = new int[capacity];
        int[] offsets = new int[capacity];
        PackedArrayStore[] edgesArr = new PackedArrayStore[capacity];

        vs[top] = v;
        offsets[top] = 0;
        // The root's successors are the nodeIds store; every other frame owns a store returned by
        // collectReferrers.
        edgesArr[top] = nodeIds;
        top++;
        while (top > 0) {
            v = vs[top - 1];
            PackedArrayStore edges = edgesArr[top - 1];
            int offset = offsets[top - 1];
            if (dfsNumbers.get(v) == 0) {
                orderCount++;
                dfsNumbers.set(v, orderCount);
                nodeAtOrder.set(orderCount, v);
                labels.set(v, v);
            }

            if (offset < edges.size()) {
                // Edge stores hold unshifted ids, so 2 is added before indexing.
                int w = edges.get(offset++) + 2;
                offsets[top - 1] = offset;
                // Only unnumbered targets become children, and the parent recorded here is the
                // tree parent used by computeDominators.
                if (dfsNumbers.get(w) == 0) {
                    parents.set(w, v);
                    edges = collectReferrers(w - 2);
                    // Stacks double when full, e.g. 2048 to 4096 entries, keeping all three arrays
                    // the same length.
                    if (top == capacity) {
                        capacity = capacity << 1;
                        vs = Arrays.copyOf(vs, capacity);
                        offsets = Arrays.copyOf(offsets, capacity);
                        edgesArr = Arrays.copyOf(edgesArr, capacity);
                    }
                    vs[top] = w;
                    offsets[top] = 0;
                    edgesArr[top] = edges;
                    top++;

                    // Progress covers 0–50%, checked every 1000 numbered nodes: 30000 of 120000
                    // items gives 30000*50/120000 = 12.
                    if (orderCount % 1000 == 0) {
                        heap.reportProgress(ProgressState.CALCULATING_RETAINED_SIZES, orderCount * 50L / heap.getHeapItemCount());
                    }
                }
            } else {
                // A finished frame closes its edge store, except the shared nodeIds store, which
                // computeRetainedSizes closes.
                if (edges != nodeIds) {
                    edges.close();
                }
                top--;
            }
        }
    }

    /**
     * Gathers the ids that forEachReference yields for v into a new store, which the caller must
     * close. Weak edges and negative sources are dropped. For a root entry, the value added is the
     * int cast of getRetainedSize of the ClassObject that getClassItems maps the entry's object
     * to.
     */
    private PackedArrayStore collectReferrers(int v) throws IOException {
        IntArrayBuilder temp = new IntArrayBuilder();
        heap.forEachReference(v, new EdgeVisitor() {

            @Override
            public boolean visitRoot(HeapEntry ref) {
                if (ref.getObject() != null) {
                    ClassObject entry = (ClassObject) heap.getClassItems().get(ref.getObject());
                    if (entry != null) {
                        temp.add((int) entry.getRetainedSize());
                    }
                }
                return true;
            }

            @Override
            public boolean visitReference(int src, int dst, boolean weak) {
                if (src >= 0 && !weak) {
                    temp.add(src);
                }
                return true;
            }
        });
        PackedArrayStore referrers = new PackedArrayStore(temp.size());
        referrers.setAll(temp);
        return referrers;
    }

    /**
     * Reports each predecessor of v to visitor as (v, predecessor). A node listed by the root gets
     * only the root, without querying the heap. Otherwise each object-id referrer is reported. If
     * some referrer is another kind of root and v is a class item with stats, each stats entry
     * other than v is also reported.
     */
    private void visitChildren(int v, NodeVisitor visitor) throws IOException {
        if (nodeSet.contains(v)) {
            visitor.visit(v, rootIndex);
        } else {
            boolean otherRoot = false;
            IntIterator it = heap.getReferrers(v, false);
            while (it.hasNext()) {
                int ref = it.next();
                if (HeapAnalysis.isObjectId(ref)) {
                    visitor.visit(v, ref);
                } else if (HeapAnalysis.isOtherRoot(ref)) {
                    otherRoot = true;
                }
            }
            // a class held by another kind of root also visits the nodes listed for it
            if (otherRoot) {
                ObjectInfo item = heap.readHeapItem(v);
                if (item.getType() == HeapObjectType.CLASS && item.getObject().getStats() != null) {
                    IntIterator children = item.getObject().getStats().iterator();
                    while (children.hasNext()) {
                        int child = children.next();
                        if (child != v) {
                            visitor.visit(v, child);
                        }
                    }
                }
            }
        }
    }

    /**
     * Climbs the ancestor chain until the next ancestor is a forest root, then unwinds from the
     * top. On the way down each node takes its ancestor's label when that label has a smaller
     * dfsNumbers value, and its ancestor becomes its grandparent ancestor, shortening later walks.
     */
    private void compressPath(int v) {
        // search upwards until a root is found
        IntStack stack = new IntStack();

        while (ancestors.get(ancestors.get(v)) != 0) {
            stack.push(v);
            v = ancestors.get(v);
        }

        while (stack.size() > 0) {
            v = stack.pop();
            if (dfsNumbers.get(labels.get(ancestors.get(v))) < dfsNumbers.get(labels.get(v))) {
                labels.set(v, labels.get(ancestors.get(v)));
            }
            ancestors.set(v, ancestors.get(ancestors.get(v)));
        }
    }

    /**
     * A forest root returns itself; otherwise the label after compression, i.e. the node with the
     * smallest dfsNumbers value on v's path below the forest root.
     */
    private int evaluate(int v) {
        if (ancestors.get(v) == 0) {
            return v;
        } else {
            compressPath(v);
            return labels.get(v);
        }
    }

    private void setAncestor(int v, int w) {
        ancestors.set(w, v);
    }

    /**
     * Callback used by visitChildren; both arguments are unshifted ids, given as (node,
     * predecessor).
     */
    public interface NodeVisitor {
        void visit(int v, int w);
    }
}
