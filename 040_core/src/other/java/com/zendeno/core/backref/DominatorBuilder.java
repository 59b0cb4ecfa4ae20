/*
 * Builds the dominator tree of the heap and the retained size of each object. build follows these
 * steps: the root's edges come from the analysis labels, an iterative depth-first search numbers
 * the nodes, and the Lengauer-Tarjan semidominator and immediate-dominator passes run over them.
 * The idom array is then sorted together with order, which places each node's children side by
 * side. A post-order walk adds sizes up the tree and stores them through setEntryValue, and then
 * the tree is written out. The working arrays are set to null as each phase ends so that their
 * memory can be reclaimed.
 */
package com.zendeno.core.backref;

import com.zendeno.core.util.collections.ids.IdSet;
import com.zendeno.core.collections.api.sets.IntSet;
import com.zendeno.core.collections.api.sets.IntHashSet;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapEntry;
import com.zendeno.core.analysis.HeapLabel;
import com.zendeno.core.analysis.HeapObject;
import com.zendeno.core.analysis.ReferenceVisitor;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.comm.internal.CancelledException;
import com.zendeno.core.analysis.hashindex.ObjectStore;
import com.zendeno.core.heap.ClassDump;
import com.zendeno.core.heap.FieldType;
import com.zendeno.core.heap.HeapTag;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.NoSuchElementException;

// Dominator tree computation after Lengauer and Tarjan
public class DominatorBuilder
{

    /**
     * Ids of the non-INSTANCES labels, used as the root's outgoing edges.
     */
    private int[] edgeTargets;

    /**
     * First used to size dfsOrder, then used as the preorder counter during dfs.
     */
    private int nodeCount;
    /**
     * Maps a preorder number, from 1 to nodeCount, to a shifted node index.
     */
    private int[] dfsOrder;
    private int[] parent;
    private long[] retainedSize;
    /**
     * The preorder number of a node, later its semidominator number. 0 means the node was not
     * visited.
     */
    private int[] semi;
    private int[] label;
    /**
     * Forest link used by find and link. 0 means the node is a tree root.
     */
    private int[] ancestor;
    /**
     * The shifted index of each node's immediate dominator. After prepareOrder it is sorted, and
     * slot i belongs to node order[i].
     */
    private int[] idom;
    /**
     * The original object index of each slot, permuted together with idom.
     */
    private int[] order;
    private HeapAnalysis analysis;

    // Node indices in the arrays are object indices shifted by 2, so the root (-1) maps to 1
    public static int ROOT_INDEX = -1;
    /**
     * Returned by successors for label nodes, so the only edge they take part in during the
     * semidominator pass is from the root.
     */
    private static int[] EMPTY_LIST = new int[] { ROOT_INDEX };
    private IntSet nodeSet;
    private File tempFile;

    /**
     * When given, the sizes are written to a temporary file, and readSizes later uses them in
     * place of the object store values.
     */
    public DominatorBuilder(HeapAnalysis analysis, int[] newReferrerListSizes)
            throws IOException
    {
        this.analysis = analysis;
        analysis.notifyProgressLong(ProgressState.CALCULATING_RETAINED_SIZES, 0);
        if (newReferrerListSizes != null) {
            tempFile = File.createTempFile("jpss", ".dat");
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)));
            for (int size : newReferrerListSizes) {
                out.writeInt(size);
            }
            out.close();
        }
    }

    public DominatorTree build()
            throws IOException
    {
        buildEdgeSet();
        // The count of heap objects plus one for the root, which makes dfsOrder large enough for
        // preorder numbers 1 to nodeCount.
        nodeCount = analysis.getHeapCount() + 1;
        dfsOrder = new int[nodeCount + 1];
        // Object indices run from 0 to getSize(). Shifted by 2 they reach getSize() + 2, so these
        // arrays need getSize() + 3 slots.
        int memberCount = analysis.getSize() + 3;
        idom = new int[memberCount];
        parent = new int[memberCount];
        ancestor = new int[memberCount];
        label = new int[memberCount];
        semi = new int[memberCount];
        int[] bucket = new int[memberCount];
        Arrays.fill(bucket, -1);
        nodeCount = 0;
        // The root index -1 plus 2 gives node 1. Slot 0 stays free to mean "none".
        dfs(ROOT_INDEX + 2);
        computeIdoms(bucket);
        // These arrays are not needed after computeIdoms, so they are dropped before prepareOrder
        // allocates order and retainedSize.
        bucket = null;
        semi = null;
        label = null;
        dfsOrder = null;
        ancestor = null;
        parent = null;
        prepareOrder();
        DominatorTree tree = buildTree();
        retainedSize = null;
        idom = null;
        order = null;
        edgeTargets = null;
        nodeSet = null;
        return tree;
    }

    private void computeIdoms(int[] bucket)
            throws IOException
    {
        // Visits the nodes in reverse preorder, as the semidominator step needs. Progress runs
        // from 50 to 100 percent.
        for (int w = nodeCount; w >= 2; w--) {
            analysis.notifyProgressLong(ProgressState.CALCULATING_RETAINED_SIZES, 50L + (nodeCount - w) * 50L
                    / nodeCount);
            int v, v2;
            int n = dfsOrder[w];
            // Despite the name, these edges play the role of predecessors in this step. They are
            // original indices and are shifted by 2 here.
            for (int e : successors(n - 2)) {
                if ((e += 2) >= 0) {
                    v = find(e);
                    // Unvisited nodes have semi 0 and are skipped.
                    if (semi[v] < semi[n] && semi[v] > 0)
                        semi[n] = semi[v];
                }
            }
            // bucket holds singly linked lists ending in -1. This line puts n at the head of the
            // list of its semidominator vertex.
            bucket[n] = bucket[dfsOrder[semi[n]]];
            bucket[dfsOrder[semi[n]]] = n;
            link(parent[n], n);
            // Every node waiting in the parent's bucket now gets either its final dominator or a
            // deferred one, which the second pass resolves.
            v = bucket[parent[n]];
            while (v != -1) {
                v2 = find(v);
                if (semi[v2] < semi[v])
                    idom[v] = v2;
                else
                    idom[v] = parent[n];
                v = bucket[v];
            }
            // Empties the parent's bucket once it has been processed.
            bucket[parent[n]] = -1;
        }
        // Forward preorder pass: a node whose dominator differs from its semidominator takes its
        // dominator's dominator, which preorder has already finalised.
        for (int w = 2; w <= nodeCount; w++) {
            int n = dfsOrder[w];
            if (idom[n] != dfsOrder[semi[n]])
                idom[n] = idom[idom[n]];
        }
        // The root has no dominator. 0 is also the value unvisited nodes keep.
        idom[ROOT_INDEX + 2] = 0;
    }

    private void buildEdgeSet()
    {
        nodeSet = new IntHashSet();
        for (int i = 0; i < analysis.getLabels().size(); i++) {
            HeapLabel label = (HeapLabel)analysis.getLabels().get(i);
            // INSTANCES labels are left out of the root's edge set.
            if (label.getTag() == HeapTag.INSTANCES)
                continue;
            nodeSet.add((int)label.getId());
        }
        edgeTargets = new int[nodeSet.size()];
        int i = 0;
        for (IntIterator it = nodeSet.iterator(); it.hasNext();)
            edgeTargets[i++] = it.next();
    }

    private void prepareOrder()
            throws IOException
    {
        order = new int[analysis.getSize() + 3];
        for (int i = 0; i < order.length; i++) {
            // order[i] = i - 2 maps each slot back to its object index, so slot 1 maps to -1, the
            // root.
            order[i] = i - 2;
        }
        order[0] = -2;
        order[1] = ROOT_INDEX;
        // Sorts idom from slot 2 on and moves order with it, so all children of a node become
        // neighbours that childrenOf can find by binary search.
        DumpContext.sortParallel(idom, order, 2, idom.length - 2);
        retainedSize = new long[idom.length];
        // Needs the sorted idom and order, because ChildIterator reads them.
        accumulateSizes(ROOT_INDEX);
    }

    private DominatorTree buildTree()
            throws IOException
    {
        DominatorTree tree = new DominatorTree(analysis);
        try {
            int length = order.length;
            // Slot 0 is skipped. Slot 1 is the root.
            for (int i = 1; i < length; i++) {
                analysis.notifyProgressLong(ProgressState.STORING_DOMINATOR_TREE, i * 100L / length);
                int[] children = childrenOf(order[i]);
                // Only the root's children are reordered by their retained sizes.
                if (i == 1) {
                    long[] sizes = new long[children.length];
                    for (int j = 0; j < children.length; j++) {
                        sizes[j] = retainedSize[children[j] + 2];
                    }
                    DumpContext.sortByWeight(sizes, children);
                }
                // idom[i] - 2 turns the shifted dominator index back into an object index.
                tree.addNode(order[i], idom[i] - 2, children);
            }
            tree.finish();
        }
        catch (CancelledException e) {
            tree.discard();
            throw e;
        }
        return tree;
    }

    /**
     * Iterative preorder search using explicit stacks that start at 2048 entries and double when
     * full. The root's children come from edgeTargets, and the children of other nodes come from
     * collectRefIndices.
     */
    private void dfs(int root)
            throws UnsupportedOperationException, IOException
    {

        int length = 2048;
        int top = 0;
        int[] nodes = new int[length];
        int[] stackIndex = new int[length];
        Object[] stackReferrerList = new Object[length];
        int[] referrerList;
        referrerList = edgeTargets;
        int startIndex;
        startIndex = 0;
        nodes[top] = root;
        stackReferrerList[top] = referrerList;
        stackIndex[top] = startIndex;
        top++;
        while (top > 0) {

            int node = nodes[top - 1];
            int[] refs = (int[])stackReferrerList[top - 1];
            int i = stackIndex[top - 1];

            // The first time a node reaches the top of the stack, it gets the next preorder number
            // and starts as its own find label.
            if (semi[node] == 0) {
                nodeCount++;
                semi[node] = nodeCount;
                dfsOrder[nodeCount] = node;
                label[node] = node;
                ancestor[node] = 0;
            }

            // i is the position of the next child to try. When it passes the end, the node is
            // finished and popped.
            if (i < refs.length) {
                int next = refs[i++] + 2;
                stackIndex[top - 1] = i;

                // Only unvisited children are pushed, and the current node becomes their DFS
                // parent.
                if (semi[next] == 0) {
                    parent[next] = node;
                    refs = collectRefIndices(next - 2);

                    if (top == length) {
                        length <<= 1;
                        int[] increasedNodesList = new int[length];
                        System.arraycopy(nodes, 0, increasedNodesList, 0, top);
                        nodes = increasedNodesList;
                        int[] increasedIndexList = new int[length];
                        System.arraycopy(stackIndex, 0, increasedIndexList, 0, top);
                        stackIndex = increasedIndexList;
                        Object[] increasedReferrerListsList = new Object[length];
                        System.arraycopy(stackReferrerList, 0, increasedReferrerListsList,
                                0, top);
                        stackReferrerList = increasedReferrerListsList;
                    }
                    nodes[top] = next;
                    stackReferrerList[top] = refs;
                    stackIndex[top] = 0;
                    top++;
                    // Reports progress from 0 to 50 percent, roughly every 1000 numbered nodes.
                    if (nodeCount % 1000 == 0) {
                        analysis.notifyProgressLong(ProgressState.CALCULATING_RETAINED_SIZES, nodeCount * 50L
                                / analysis.getHeapCount());
                    }
                }
            }
            else {
                top--;
            }
        }
    }

    /**
     * Returns the strong outgoing edges of one object: the class object of each visited entry plus
     * every non-weak, non-negative reference id.
     */
    private int[] collectRefIndices(int index)
            throws IOException
    {
        final IdSet set = new IdSet();
        analysis.readOutgoing(index, new ReferenceVisitor()
        {

            public boolean visitEntry(HeapEntry entry)
            {
                if (entry.getClassDesc() != null) {
                    ClassDump dump = (ClassDump)DominatorBuilder.this.analysis.getClassEntries().get(
                            entry.getClassDesc());
                    if (dump != null) {
                        set.add((int)dump.getId());
                    }
                }
                return true;
            }

            public boolean visitReference(int id, int depth, boolean weak)
            {
                if (id >= 0) {
                    if (!weak)
                        set.add(id);
                }
                return true;
            }

        });
        return set.toArray();
    }

    /**
     * Label nodes yield only the root. For others the ids come from the index reader, and a -2
     * among them sets a flag instead of being an edge.
     */
    private int[] successors(int index)
            throws IOException
    {
        if (nodeSet.contains(index))
            return EMPTY_LIST;
        IdSet set = new IdSet();
        boolean hasNullRef = false;
        for (IntIterator it = analysis.getIndexReader(index, false); it.hasNext();) {
            int id = (int)it.next();
            if (id == -2) {
                hasNullRef = true;
            }
            else {
                set.add(id);
            }
        }
        // When -2 was seen and the object is an object array whose class has a reference list,
        // that list's ids are added as edges, except the object itself.
        if (hasNullRef) {
            HeapObject entry = analysis.getEntry(index);
            if (entry.getType() == FieldType.OBJECT_ARRAY
                    && entry.getClassDesc().getReferenceList() != null) {
                IntIterator it = entry.getClassDesc().getReferenceList().iterator();
                while (it.hasNext()) {
                    int ref = (int)it.next();
                    if (ref != index)
                        set.add(ref);
                }
            }
        }
        return set.toArray();
    }

    /**
     * Path compression without recursion. It stacks the nodes below the top two on the path, then
     * pops them nearest the root first, so each ancestor's label and pointer are already
     * compressed when used.
     */
    private void compress(int i)
    {
        DescCache stack = new DescCache();
        int j = i;
        while (ancestor[ancestor[j]] != 0) {
            stack.push(j);
            j = ancestor[j];
        }
        while (stack.size() > 0) {
            j = stack.pop();
            if (semi[label[ancestor[j]]] < semi[label[j]])
                label[j] = label[ancestor[j]];
            ancestor[j] = ancestor[ancestor[j]];
        }
    }

    /**
     * Returns the node itself when it is a forest root, and otherwise the node with the smallest
     * semi on its path toward the root.
     */
    private int find(int i)
    {
        if (ancestor[i] == 0)
            return i;
        compress(i);
        return label[i];
    }

    /**
     * Plain linking without balancing: w joins v's tree.
     */
    private void link(int v, int w)
    {
        ancestor[w] = v;
    }

    /**
     * Post-order walk of the dominator tree from the root. Each child's retainedSize starts at its
     * own size, with 0 for negative indices, and when a node is finished its total is added to its
     * parent's. For example, with root, then A of size 10, then B of size 5, B adds 5 to make A
     * 15, and A then adds 15 to the root.
     */
    private void accumulateSizes(int root)
            throws IOException
    {

        int length = 2048;
        int top = 0;
        int[] nodesList = new int[length];
        ChildIterator[] childrenStack = new ChildIterator[length];
        int node = root;
        int next = root;
        ChildIterator it = newIterator(next);
        nodesList[top] = next;
        childrenStack[top] = it;
        top++;
        int[] sizes = readSizes();
        while (top > 0) {

            node = nodesList[top - 1];
            it = childrenStack[top - 1];
            if (it.hasNext()) {
                next = it.next();
                it = newIterator(next);

                if (next < 0) {
                    retainedSize[next + 2] = 0;
                }
                else {
                    retainedSize[next + 2] = sizes[next];
                }

                if (top == length) {
                    int l2 = length << 1;
                    int[] larger = new int[l2];
                    System.arraycopy(nodesList, 0, larger, 0, top);
                    nodesList = larger;
                    ChildIterator[] larger2 = new ChildIterator[l2];
                    System.arraycopy(childrenStack, 0, larger2, 0, top);
                    childrenStack = larger2;
                    length = l2;
                }
                nodesList[top] = next;
                childrenStack[top] = it;
                top++;
            }
            else {
                top--;
                if (top > 0) {
                    retainedSize[nodesList[top - 1] + 2] += retainedSize[node + 2];
                }
                // Only real objects get their retained size stored. The root's total is left out.
                if (node >= 0) {
                    analysis.setEntryValue(node, retainedSize[node + 2]);
                }
            }
        }
    }

    /**
     * Per-object sizes, from the constructor's temporary file when present, which is deleted after
     * reading, and otherwise each entry's getRefCount() value.
     */
    private int[] readSizes()
            throws IOException
    {
        final int[] sizes = new int[analysis.getSize() + 1];
        if (tempFile != null) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(
                    new FileInputStream(tempFile)));
            for (int i = 0; i < sizes.length; i++) {
                sizes[i] = in.readInt();
            }
            in.close();
            tempFile.delete();
        }
        else {
            analysis.getObjectStore().forEach(new ObjectStore.EntryVisitor()
            {

                public void visit(int id, ObjectStore.Entry entry)
                        throws IOException
                {
                    sizes[id] = analysis.getEntry(id).getRefCount();
                    // Allows cancellation during the full scan.
                    analysis.checkInterrupt();
                }
            });
        }
        return sizes;
    }

    private ChildIterator newIterator(int node)
    {
        return new ChildIterator(node);
    }

    /**
     * Binary search lands on any slot whose idom matches. The loops widen it to the whole run, not
     * going below slot 1. For example, with idom [0, 0, 1, 1, 1, 5], the root (id 1) gets
     * order[2..4].
     */
    private int[] childrenOf(int index)
    {
        int id = index + 2;
        int ind = Arrays.binarySearch(idom, id);
        if (ind < 0) {
            return new int[0];
        }
        int start = ind;
        while (start > 1 && idom[start - 1] == id) {
            start--;
        }
        while (ind < idom.length && idom[ind] == id) {
            ind++;
        }
        int length = ind - start;
        int[] children = new int[length];
        System.arraycopy(order, start, children, 0, length);
        return children;
    }

    /**
     * Steps through the children of one node in the sorted idom and order arrays. An i of -1 or
     * less means there are no more.
     */
    private class ChildIterator
    {

        int node;
        int i;

        ChildIterator(int node)
        {
            this.node = node;
            i = firstIndex(node + 2);
        }

        public boolean hasNext()
        {
            return i > 0;
        }

        public int next()
        {
            if (i < 0)
                throw new NoSuchElementException();
            int val = order[i++];
            // Ends the run when the next slot belongs to another dominator or the array ends.
            if (i >= idom.length || idom[i] != node + 2)
                i = -1;
            return val;
        }

        /**
         * A miss gives a negative index, so hasNext is false. A hit is moved back to the first
         * matching slot, not going below 1.
         */
        int firstIndex(int id)
        {
            int ind = Arrays.binarySearch(idom, id);
            int i = ind;
            while (i > 1 && idom[i - 1] == id) {
                i--;
            }
            return i;
        }
    }

}
