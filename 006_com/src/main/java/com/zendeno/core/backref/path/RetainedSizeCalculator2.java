/*
 * Computes a dominator tree over the heap snapshot and each object's retained size, then writes
 * the tree into a DominatorStore. calculate runs the stages in a fixed order: collect the root's
 * child ids, number reachable nodes by an iterative depth-first walk, find immediate dominators
 * with semidominator numbers, bucket lists and path compression, sort object ids by dominator, sum
 * shallow sizes bottom-up, and store each node's children. Object ids are shifted by 2 into node
 * indexes, so the root id -1 is node 1 and 0 can mean none. Progress runs 0 to 50 while numbering,
 * 50 to 100 while finding dominators, then 0 to 100 while storing.
 */
package com.zendeno.core.backref.path;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectInfo;
import com.zendeno.core.analysis.HeapRecord;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.comm.internal.SnapshotAbortException;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.core.model.ReferenceKind;
import com.zendeno.core.util.collections2.LongIterator;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.collections.api.sets.IntHashSet;
import com.zendeno.core.collections.api.sets.IntSet;
import com.zendeno.core.util.collections.ids.IdSet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class RetainedSizeCalculator2 {
    /**
     * Id of the synthetic root; as a node index it is ROOT_ID + 2 = 1.
     */
    public static int ROOT_ID = -1;
    /**
     * Predecessor list returned for every object directly under the root.
     */
    private static int[] ROOT_ONLY;
    HeapAnalysis snapshot;
    /**
     * Offsets of extra records whose type is not INSTANCES; the root's child list in traverse.
     */
    private int[] instanceIds;
    private IntSet idSet;
    /**
     * DFS counter during traverse; afterwards the count of nodes reached, root included.
     */
    private int nodeCount;
    /**
     * Node from which each node was first reached, by node index.
     */
    private int[] dfsParent;
    /**
     * Ancestor in the eval forest; 0 marks a node not yet linked.
     */
    private int[] link;
    /**
     * Maps a DFS number, from 1 upward, to its node index.
     */
    private int[] dfsOrder;
    /**
     * Node with the smallest semi value on the compressed path above each node.
     */
    private int[] label;
    /**
     * 0 until a node is numbered; then its DFS number, lowered to its semidominator number in
     * computeDominators.
     */
    private int[] semi;
    /**
     * Indexed by node until sortByDominator; afterwards sorted and parallel to order, holding the
     * dominator node of order[i].
     */
    int[] dominator;
    /**
     * Null when no sizes were passed in, in which case readSizes asks the cache.
     */
    private File tempFile;
    /**
     * Object ids reordered alongside dominator so ids sharing a dominator sit together.
     */
    int[] order;
    /**
     * Retained sizes by node index, filled by accumulateSizes.
     */
    private long[] retainedSizes;

    public RetainedSizeCalculator2(HeapAnalysis snapshot, int[] shallowSizes) throws IOException {
        this.snapshot = snapshot;
        snapshot.notifyProgressLong(ProgressState.CALCULATING_RETAINED_SIZES, 0L);
        if (shallowSizes != null) {
            // park the sizes on disk until the dominator tree has been built
            this.tempFile = File.createTempFile("jpss", ".dat");
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(this.tempFile)));

            for (int size : shallowSizes) {
                out.writeInt(size);
            }

            out.close();
        }

    }

    /**
     * Working arrays are dropped as soon as their last stage ends, and all are null again on
     * return.
     */
    public DominatorStore calculate() throws IOException {
        this.collectNodeIds();
        // Room for DFS numbers 1 to heapCount + 1, the root plus every heap item; nodeCount is
        // reset to 0 before traverse counts.
        this.nodeCount = this.snapshot.getHeapCount() + 1;
        this.dfsOrder = new int[this.nodeCount + 1];
        // Ids -2 through getSize() become node indexes 0 through getSize() + 2.
        int size = this.snapshot.getSize() + 3;
        this.dominator = new int[size];
        this.dfsParent = new int[size];
        this.link = new int[size];
        this.label = new int[size];
        this.semi = new int[size];
        // -1 ends a bucket list.
        int[] buckets = new int[size];
        Arrays.fill(buckets, -1);
        this.nodeCount = 0;
        this.traverse(ROOT_ID + 2);
        this.computeDominators(buckets);
        // Freed before sortByDominator allocates order and retainedSizes.
        this.semi = null;
        this.label = null;
        this.dfsOrder = null;
        this.link = null;
        this.dfsParent = null;
        this.sortByDominator();
        DominatorStore result = this.buildResult();
        this.retainedSizes = null;
        this.dominator = null;
        this.order = null;
        this.instanceIds = null;
        this.idSet = null;
        return result;
    }

    /**
     * The set drops duplicate offsets, so the root gets each child once; traverse walks the array
     * and referrers checks the set.
     */
    private void collectNodeIds() {
        this.idSet = new IntHashSet();

        int i;
        for(i = 0; i < this.snapshot.getExtras().size(); ++i) {
            HeapRecord record = (HeapRecord)this.snapshot.getExtras().get(i);
            if (record.getType() != ReferenceKind.INSTANCES) {
                this.idSet.add((int)record.getOffset());
            }
        }

        this.instanceIds = new int[this.idSet.size()];
        i = 0;

        // The empty body is intended: the update clause stores each id.
        for(IntIterator iterator = this.idSet.iterator(); iterator.hasNext(); this.instanceIds[i++] = iterator.next()) {
        }

    }

    private void sortByDominator() throws IOException {
        this.order = new int[this.snapshot.getSize() + 3];

        // Before sorting, order[i] is the object id of node i, e.g. order[5] = 3.
        for(int i = 0; i < this.order.length; ++i) {
            this.order[i] = i - 2;
        }

        // These two slots stay ids -2 and -1 because sorting starts at index 2.
        this.order[0] = -2;
        this.order[1] = ROOT_ID;
        // After this, the rest of the class reads dominator and order as parallel arrays, so each
        // node's children form one run used by childrenOf and ReferrerIterator.
        ArraySorter.sortRange(this.dominator, this.order, 2, this.dominator.length - 2);
        this.retainedSizes = new long[this.dominator.length];
        this.accumulateSizes(ROOT_ID);
    }

    private DominatorStore buildResult() throws IOException {
        DominatorStore store = new DominatorStore(this.snapshot);

        try {
            int length = this.order.length;

            // Starts at 1 so the root, order[1] = -1, is written first and slot 0 is skipped.
            for(int i = 1; i < length; ++i) {
                this.snapshot.notifyProgressLong(ProgressState.STORING_DOMINATOR_TREE, i * 100L / length);
                int[] children = this.childrenOf(this.order[i]);
                if (i == 1) {
                    // the children of the root are stored ordered by retained size
                    long[] sizes = new long[children.length];

                    for(int j = 0; j < children.length; ++j) {
                        sizes[j] = this.retainedSizes[children[j] + 2];
                    }

                    ArraySorter.sort(sizes, children);
                }

                // The dominator is written back as an id; for the root, dominator[1] = 0 becomes
                // -2.
                store.writeEntry(this.order[i], this.dominator[i] - 2, children);
            }

            store.reopenForReading();
            return store;
        } catch (SnapshotAbortException e) {
            store.deleteFile();
            throw e;
        }
    }

    private void computeDominators(int[] buckets) throws IOException {
        // Falling DFS order means every higher-numbered node already has its semi value settled
        // and is linked into the eval forest.
        for(int number = this.nodeCount; number >= 2; --number) {
            // Example: nodeCount 1000 and number 500 give 50 + 500 * 50 / 1000 = 75.
            this.snapshot.notifyProgressLong(ProgressState.CALCULATING_RETAINED_SIZES, 50L + (this.nodeCount - number) * 50L / this.nodeCount);
            int node = this.dfsOrder[number];
            int[] referrers = this.referrers(node - 2);

            for(int i = 0; i < referrers.length; ++i) {
                int referrer = referrers[i] + 2;
                if (referrer >= 0) {
                    int evaluated = this.eval(referrer);
                    // A semi of 0 means the walk never reached that referrer, so it is skipped
                    // rather than taken as the lowest number.
                    if (this.semi[evaluated] < this.semi[node] && this.semi[evaluated] > 0) {
                        this.semi[node] = this.semi[evaluated];
                    }
                }
            }

            // buckets is both list head and next pointer: node is pushed onto the list of the node
            // whose DFS number is semi[node].
            buckets[node] = buckets[this.dfsOrder[this.semi[node]]];
            buckets[this.dfsOrder[this.semi[node]]] = node;
            // Links node under its DFS parent so later eval calls on it see the path.
            this.setAncestor(this.dfsParent[node], node);

            // Each node waiting in the parent's bucket gets a provisional dominator: the evaluated
            // node, fixed in the second pass, or the parent itself.
            for(int member = buckets[this.dfsParent[node]]; member != -1; member = buckets[member]) {
                int evaluated = this.eval(member);
                if (this.semi[evaluated] < this.semi[member]) {
                    this.dominator[member] = evaluated;
                } else {
                    this.dominator[member] = this.dfsParent[node];
                }
            }

            // Empties the parent's bucket so that slot can later serve as the parent's own next
            // pointer.
            buckets[this.dfsParent[node]] = -1;
        }

        // Rising DFS order: a node whose dominator is not its semidominator node takes its
        // dominator's dominator, which is already final.
        for(int number = 2; number <= this.nodeCount; ++number) {
            int node = this.dfsOrder[number];
            if (this.dominator[node] != this.dfsOrder[this.semi[node]]) {
                this.dominator[node] = this.dominator[this.dominator[node]];
            }
        }

        // The root has no dominator; buildResult writes this 0 as -2.
        this.dominator[ROOT_ID + 2] = 0;
    }

    // iterative depth-first numbering of all nodes reachable from the given root
    private void traverse(int root) throws UnsupportedOperationException, IOException {
        // Stacks start at 2048 entries and double when full, so deep chains need no recursion.
        int capacity = 2048;
        int depth = 0;
        int[] nodeStack = new int[capacity];
        int[] positionStack = new int[capacity];
        Object[] childStack = new Object[capacity];
        nodeStack[depth] = root;
        childStack[depth] = this.instanceIds;
        positionStack[depth] = 0;
        ++depth;

        while(depth > 0) {
            int node = nodeStack[depth - 1];
            int[] children = (int[])childStack[depth - 1];
            int position = positionStack[depth - 1];
            // First arrival: give the node the next DFS number and make it a single-node tree for
            // eval.
            if (this.semi[node] == 0) {
                ++this.nodeCount;
                this.semi[node] = this.nodeCount;
                this.dfsOrder[this.nodeCount] = node;
                this.label[node] = node;
                this.link[node] = 0;
            }

            if (position < children.length) {
                int child = children[position++] + 2;
                positionStack[depth - 1] = position;
                // Only unnumbered children are entered; a pushed child is numbered on the next
                // pass, so no node is pushed twice.
                if (this.semi[child] == 0) {
                    this.dfsParent[child] = node;
                    // A node's child list is fetched once, when it is pushed.
                    int[] grandChildren = this.incomingRefs(child - 2);
                    if (depth == capacity) {
                        int newCapacity = capacity << 1;
                        int[] grown = new int[newCapacity];
                        System.arraycopy(nodeStack, 0, grown, 0, capacity);
                        nodeStack = grown;
                        grown = new int[newCapacity];
                        System.arraycopy(positionStack, 0, grown, 0, capacity);
                        positionStack = grown;
                        Object[] grownChildren = new Object[newCapacity];
                        System.arraycopy(childStack, 0, grownChildren, 0, capacity);
                        childStack = grownChildren;
                        capacity = newCapacity;
                    }

                    nodeStack[depth] = child;
                    childStack[depth] = grandChildren;
                    positionStack[depth] = 0;
                    ++depth;
                    // Reports 0 to 50 percent whenever the count is a multiple of 1000.
                    if (this.nodeCount % 1000 == 0) {
                        this.snapshot.notifyProgressLong(ProgressState.CALCULATING_RETAINED_SIZES, this.nodeCount * 50L / this.snapshot.getHeapCount());
                    }
                }
            } else {
                --depth;
            }
        }
    }

    private ReferrerIterator newIterator(int node) {
        return new ReferrerIterator(this, node);
    }

    /**
     * Returns the ids ReferrerCollector gathers for the object through addItemsFor; traverse uses
     * them as the child list.
     */
    private int[] incomingRefs(int objectId) throws IOException {
        IdSet collected = new IdSet();
        this.snapshot.addItemsFor(objectId, new ReferrerCollector(this, collected));
        return collected.toArray();
    }

    private int[] referrers(int objectId) throws IOException {
        // An object among the root's children gets the root as its only predecessor, whatever else
        // refers to it.
        if (this.idSet.contains(objectId)) {
            return ROOT_ONLY;
        } else {
            IdSet collected = new IdSet();
            boolean classReferenced = false;
            LongIterator cursor = this.snapshot.readIds(objectId, false, false);

            while(cursor.hasNext()) {
                int referrer = (int)cursor.next();
                // -2 marks that the object is referenced as a class; it is handled below, not
                // stored.
                if (referrer == -2) {
                    classReferenced = true;
                } else {
                    collected.add(referrer);
                }
            }

            if (classReferenced) {
                // a class is also referenced by all of its instances
                HeapObjectInfo item = this.snapshot.getHeapItem(objectId);
                if (item.getKind() == HeapItemType.CONCRETE_CLASS && item.getClassInfo().getWriter() != null) {
                    LongIterator instances = item.getClassInfo().getWriter().iterator();

                    while(instances.hasNext()) {
                        int referrer = (int)instances.next();
                        // Skips the object itself.
                        if (referrer != objectId) {
                            collected.add(referrer);
                        }
                    }
                }
            }

            return collected.toArray();
        }
    }

    /**
     * Walks up while the link's link is nonzero, then pops the path nearest the top first, so each
     * label update reads an ancestor already compressed; each link jumps to its grandparent.
     */
    private void compress(int node) {
        IntStack path;
        for(path = new IntStack(); this.link[this.link[node]] != 0; node = this.link[node]) {
            path.push(node);
        }

        while(path.size() > 0) {
            int current = path.pop();
            if (this.semi[this.label[this.link[current]]] < this.semi[this.label[current]]) {
                this.label[current] = this.label[this.link[current]];
            }

            this.link[current] = this.link[this.link[current]];
        }

    }

    private int eval(int node) {
        // A forest root is returned as is; otherwise the result is the node with the smallest semi
        // value on the path.
        if (this.link[node] == 0) {
            return node;
        } else {
            this.compress(node);
            return this.label[node];
        }
    }

    private void setAncestor(int ancestor, int node) {
        this.link[node] = ancestor;
    }

    // post-order walk over the dominator tree, summing shallow sizes up to each dominator
    private void accumulateSizes(int root) throws IOException {
        // Walks the dominator tree with a ReferrerIterator per node and explicit stacks that
        // double like traverse.
        int capacity = 2048;
        int depth = 0;
        int[] nodeStack = new int[capacity];
        ReferrerIterator[] iteratorStack = new ReferrerIterator[capacity];
        ReferrerIterator iterator = this.newIterator(root);
        nodeStack[depth] = root;
        iteratorStack[depth] = iterator;
        ++depth;
        // Shallow sizes are loaded only now, after the dominator tree exists.
        int[] shallowSizes = this.readSizes();

        while(depth > 0) {
            int node = nodeStack[depth - 1];
            iterator = iteratorStack[depth - 1];
            if (iterator.hasNext()) {
                int child = iterator.next();
                ReferrerIterator childIterator = this.newIterator(child);
                // Negative ids have no shallow size, so they start at 0; every other child starts
                // at its shallow size and gains its subtree when popped.
                if (child < 0) {
                    this.retainedSizes[child + 2] = 0L;
                } else {
                    this.retainedSizes[child + 2] = (long)shallowSizes[child];
                }

                if (depth == capacity) {
                    int newCapacity = capacity << 1;
                    int[] grownNodes = new int[newCapacity];
                    System.arraycopy(nodeStack, 0, grownNodes, 0, capacity);
                    nodeStack = grownNodes;
                    ReferrerIterator[] grownIterators = new ReferrerIterator[newCapacity];
                    System.arraycopy(iteratorStack, 0, grownIterators, 0, capacity);
                    iteratorStack = grownIterators;
                    capacity = newCapacity;
                }

                nodeStack[depth] = child;
                iteratorStack[depth] = childIterator;
                ++depth;
            } else {
                --depth;
                if (depth > 0) {
                    // Example: a child of shallow size 16 whose two children retain 24 and 8 ends
                    // at 48, then adds 48 to its parent.
                    this.retainedSizes[nodeStack[depth - 1] + 2] += this.retainedSizes[node + 2];
                }

                // The root's total is not stored, its id being negative.
                if (node >= 0) {
                    this.snapshot.setEntryValue(node, this.retainedSizes[node + 2]);
                }
            }
        }

    }

    private int[] readSizes() throws IOException {
        // One slot per id from 0 to getSize().
        int[] sizes = new int[this.snapshot.getSize() + 1];
        if (this.tempFile != null) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(this.tempFile)));

            for(int i = 0; i < sizes.length; ++i) {
                sizes[i] = in.readInt();
            }

            in.close();
            // The file is deleted once its sizes are loaded.
            this.tempFile.delete();
        } else {
            this.snapshot.getCache().visitEntries(new SizeCollector(this, sizes));
        }

        return sizes;
    }

    // the dominator array is sorted, so all children of a node form one contiguous range
    private int[] childrenOf(int node) {
        // Shifts the id into the node index dominator holds.
        node += 2;
        int end = Arrays.binarySearch(this.dominator, node);
        // No object has this dominator, so there are no children.
        if (end < 0) {
            return new int[0];
        } else {
            int start;
            // Example: with dominator starting 0, 0, 1, 1, 1, 5, a search for 1 may land anywhere
            // in 2 to 4; the scans widen it to start 2 and end 5, giving order[2..4].
            for(start = end; start > 1 && this.dominator[start - 1] == node; --start) {
            }

            while(end < this.dominator.length && this.dominator[end] == node) {
                ++end;
            }

            int count = end - start;
            int[] children = new int[count];
            System.arraycopy(this.order, start, children, 0, count);
            return children;
        }
    }

    static {
        ROOT_ONLY = new int[]{ROOT_ID};
    }
}
